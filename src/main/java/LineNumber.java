/**
 * Pairs a profile node with a line index, where -1 means no line, and orders such pairs by node
 * name and then by line; equals is defined through that ordering.
 */
class LineNumber implements Comparable {

    public LineNumber(ProfileNode node, int line) {
        m_node = node;
        m_line = line;
    }

    public LineNumber(ProfileNode node) {
        m_node = node;
        m_line = -1;
    }

    public int getLine() { return m_line; }
    public ProfileNode getNode() { return m_node; }

    public int compareTo(Object o) {

        LineNumber ln = (LineNumber)o;
        int retval;

        // Check if either side has no node.
        if (m_node == null || ln.getNode() == null) {

            // if both are, return the difference of the lines.
            if (m_node == null && ln.getNode() == null) {
                retval = m_line - ln.getLine();
            }
            else if (m_node == null) {
                // An entry without a node sorts before any entry with one, and two node-less
                // entries compare by line alone.
                retval = -1;
            }
            else {
                retval = 1;
            }
        }
        else {
            // Compare first by module name.
            retval = m_node.getName().compareTo(ln.getNode().getName());
            if (retval == 0) {
                retval = m_line - ln.getLine();
            }
        }

        if (retval < 0) {
            return (-1);
        }
        else if (retval > 0) {
            return (1);
        }
        return (0);
    }

    public boolean equals(Object o) {
        return( this.compareTo(o) == 0 );
    }

    public static LineNumber nullLine() {
        return (s_null);
    }

    protected int m_line;
    protected ProfileNode m_node = null;
    private static LineNumber s_null = new LineNumber(null, -1);
}
