import java.awt.event.MouseEvent;
import java.util.EventListener;

/**
 * Interface describing a selection listener on an arbitrary component
 * with mouse selectable items.
 *
 */

public interface ChartListener extends EventListener
{
    /**
     * Fired when a user clicks on a selection and releases without
     * dragging.
     * @param event Mouse event responsible for click.
     */
    public void mouseClicked(MouseEvent event, Object element);

    /**
     * Fired when a user presses the mouse button on a chart bar.
     * @param event Mouse event responsible for mouse press.
     */
    public void mousePressed(MouseEvent event, Object element);

    /**
     * Fired when a user releases the mouse button on a chart bar.
     * @param event Mouse event responsible for mouse release.
     */
    public void mouseReleased(MouseEvent event, Object element);
}
