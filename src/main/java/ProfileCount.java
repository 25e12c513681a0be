/*
 * Holds a hit count and a time total for one profiled item; the stream constructor reads an int
 * and then a double, in that order, and add sums another count into this one.
 */
import java.io.DataInputStream;
import java.io.IOException;

class ProfileCount {

    public ProfileCount(DataInputStream in) throws IOException {
        m_hits = in.readInt();
        m_time = in.readDouble();
    }

    public ProfileCount() {
        m_hits = 0;
        m_time = 0.0;
    }

    public ProfileCount(ProfileCount toclone) {
        m_hits = toclone.getHits();
        m_time = toclone.getTime();
    }

    int getHits() { return m_hits; }

    double getTime() { return m_time; }

    void add(ProfileCount plus) {
        m_hits += plus.getHits();
        m_time += plus.getTime();
    }

    private int m_hits;
    private double m_time;
}
