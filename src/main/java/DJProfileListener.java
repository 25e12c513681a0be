/*
 * Callbacks to show a profile node's code at a line, or its graph.
 */
import java.util.EventListener;

public interface DJProfileListener extends EventListener {
  public void showCode(ProfileNode nd, int line);
  public void showGraph(ProfileNode nd);
}
