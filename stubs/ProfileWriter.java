import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the script engine's profile output (djprof.out), since the engine is not here.
 * It turns a plain text description into a profile file in the layout that ProfileInstance reads.
 *
 * Usage: ProfileWriter DESCRIPTION OUTPUT
 *
 * The description holds one record a line; blank lines and lines starting with '#' are skipped:
 *   header TAG VERSION HITS SECONDS        the file tag, its version and the overall count
 *   node TYPE NAME HITS SECONDS [MODULE]   a node table entry; TYPE is the ProfileNode code, and a
 *                                          user function (1) names its module's node index
 *   |TEXT                                  after a module (type 0): one line of its source, kept
 *                                          with its own line ending (none after the last)
 *   graph OWNER HITS SECONDS [OWNER LINE MODULE]...
 *                                          a call-graph record, then its parent chain from the
 *                                          top-level graph down to the call site in its direct
 *                                          parent (MODULE -1: a call site with no module)
 *   line MODULE LINE HITS SECONDS          a per-line count of the graph record above
 * Nodes are numbered from 0 in the order written; the number after the last one is the profile
 * itself. Lines are numbered from 0.
 */
public class ProfileWriter {

    public static void main(String[] args) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream nodeBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream graphBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(headBytes);
        DataOutputStream nodes = new DataOutputStream(nodeBytes);
        DataOutputStream graphs = new DataOutputStream(graphBytes);
        DataOutputStream lines = new DataOutputStream(lineBytes);
        int nodeCount = 0, graphCount = 0, lineCount = 0;
        StringBuilder source = null;
        String lastEnd = null;

        Matcher m = Pattern.compile("([^\r\n]*)(\r\n|\r|\n)?").matcher(text);
        for (int pos = 0; pos <= text.length(); pos = m.end()) {
            // The end of the text closes the last graph record, as a new record would.
            String line = "graph";
            if (pos < text.length()) {
                m.region(pos, text.length()).lookingAt();
                line = m.group(1);
            }
            if (source != null && line.startsWith("|")) {
                source.append(lastEnd == null ? "" : lastEnd).append(line.substring(1));
                lastEnd = m.group(2) == null ? "" : m.group(2);
                continue;
            }
            if (source != null) {
                nodes.writeUTF(source.toString());
                source = null;
            }
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("graph")) {
                // The record before this one (or before the end) gets its per-line count and lines.
                if (graphCount > 0) {
                    graphs.writeShort(lineCount);
                    lineBytes.writeTo(graphs);
                }
                lineBytes.reset();
                lineCount = 0;
                if (pos == text.length()) {
                    break;
                }
                int chain = (f.length - 4) / 3 * 3;
                graphs.writeShort(1 + chain);
                for (int i = 4; i < 4 + chain; i++) {
                    graphs.writeInt(Integer.parseInt(f[i]));
                }
                graphs.writeInt(Integer.parseInt(f[1]));
                writeCount(graphs, f, 2);
                graphCount++;
            } else if (f[0].equals("header")) {
                head.writeBytes(f[1]);
                head.writeShort(Short.parseShort(f[2]));
                writeCount(head, f, 3);
            } else if (f[0].equals("node")) {
                int type = Integer.parseInt(f[1]);
                nodes.writeInt(type);
                nodes.writeUTF(f[2]);
                writeCount(nodes, f, 3);
                if (type == 1) {
                    nodes.writeShort(Short.parseShort(f[5]));
                } else if (type == 0) {
                    source = new StringBuilder();
                    lastEnd = null;
                }
                nodeCount++;
            } else if (f[0].equals("line")) {
                lines.writeInt(Integer.parseInt(f[1]));
                lines.writeInt(Integer.parseInt(f[2]));
                writeCount(lines, f, 3);
                lineCount++;
            } else if (!f[0].equals("") && !f[0].startsWith("#")) {
                throw new IOException("Unknown record: " + line);
            }
        }

        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
        headBytes.writeTo(out);
        out.writeInt(nodeCount);
        nodeBytes.writeTo(out);
        out.writeInt(graphCount);
        graphBytes.writeTo(out);
        out.close();
    }

    /** Writes the hits and seconds found at f[at] and f[at+1]. */
    private static void writeCount(DataOutputStream out, String[] f, int at) throws IOException {
        out.writeInt(Integer.parseInt(f[at]));
        out.writeDouble(Double.parseDouble(f[at + 1]));
    }
}
