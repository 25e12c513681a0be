import java.io.DataInputStream;
import java.io.IOException;

/* An object to handle holding line number information. */
class LineNode extends ProfileCount {

    public LineNode(DataInputStream in, LineNumber lnum) throws IOException {
        // ProfileCount reads hits and time from the stream before the line is attached.
        super(in);
        m_line = lnum;
    }

    public LineNumber getLine() { return( m_line ); }

    private LineNumber m_line;
}
