/*
 * Defines the common base for profile entries: a kind code, a name, a total count and the call
 * graphs in which the entry appears. newNode reads one entry from a stream, choosing the subclass
 * from a leading kind code, after which the stream constructor reads the name and then the counts.
 * Graphs are attached later through addGraph, and derived figures such as exclusive time and
 * per-callee totals are computed from them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

abstract class ProfileNode
{
    public static final int INSTANCE = -1;
    public static final int MODULE = 0;
    public static final int USERFUNCTION = 1;
    public static final int EXTFUNCTION = 2;
    public static final int FUNCTION = 3;
    public static final int EVENT = 4;
    public static final int EVENTACTION = 5;
    public static final int PROPREF = 6;
    public static final int PROPSET = 7;
    public static final int JAVAMETHOD = 8;
    public static final int JAVACONSTRUCTOR = 9;
    public static final int OLEPROPERTY = 10;
    public static final int CONVERSION = 11;
    public static final int PROCSTEP = 12;
    public static final int PROCESS = 13;


    public static ProfileNode newNode(DataInputStream input)
     throws ProfileException
    {
        try
        {
        int type = input.readInt();

        // Any code other than MODULE or USERFUNCTION, including values not declared above, is read
        // as a FunctionNode carrying that code.
        switch (type)
        {
         case ProfileNode.MODULE:
           return new ModuleNode(input);

         case ProfileNode.USERFUNCTION:
           return new UserFunctionNode(input);

         default:
           return new FunctionNode(input, type);
        }
        }
        catch (IOException ioe)
        {
            // Read failures are wrapped so callers handle only ProfileException.
            throw new ProfileException(ioe);
        }
    }

    protected ProfileNode(int type, DataInputStream input)
     throws IOException
    {
        m_type = type;
        // Name, then counts: this is the on-disk layout every stream-built subclass starts with.
        m_name = input.readUTF();
        m_ptotal = new ProfileCount(input);
    }


    /**
     * Used for nodes not read from the file, such as the loaded instance.
     */
    protected ProfileNode(int type, String name)
    {
        m_type = type;
        m_name = name;
        m_ptotal = new ProfileCount();
    }


    int getType()
    { return m_type; }

    abstract String getTypeName();

    String getName()
    { return m_name; }


    ProfileCount getTotalCount()
    { return m_ptotal; }




    /**
     * Sums exclusive time over all graphs of this node; the result is 0.0 if it has none.
     */
    double getExclusiveTime()
    {
        double acount = 0.0;

        for (int i = 0; ((m_graphs != null) && (i < m_graphs.size())); i++)
        {
            GraphNode tnode = (GraphNode)m_graphs.get(i);
            acount += tnode.getExclusiveTime();
        }

        return acount;
    }




    /**
     * Built on the first call and cached, so graphs added afterwards are not counted.
     */
    public HashMap getCalledNodes()
    {
        if (m_childcalls == null)
        {
         m_childcalls = new HashMap();

            for (int i = 0; ((m_graphs != null) && (i < m_graphs.size())); i++)
            {
                GraphNode tnode = (GraphNode)m_graphs.get(i);
                GraphNode[] cnodes = tnode.getChildren();
                ProfileCount pc = null;

                for (int c = 0; ((cnodes != null) && (c < cnodes.length)); c++)
                {
                    // A child added under several lines is one node, so its count is added once.
                    if (Arrays.asList(cnodes).indexOf(cnodes[c]) != c)
                        continue;

                    // Children are merged by owner, so calls to one function from several lines or
                    // graphs add into a single count.
                    if (!m_childcalls.containsKey(cnodes[c].getOwner()))
                    {
                        pc = new ProfileCount();
                        m_childcalls.put(cnodes[c].getOwner(), pc);
                    }
                    else
                        pc = (ProfileCount)m_childcalls.get(cnodes[c].getOwner());

                    pc.add(cnodes[c].getProfileCount());
                }
            }
        }

        return m_childcalls;
    }



    void addGraph(GraphNode node)
    {
        if (m_graphs == null)
            m_graphs = new Vector();

        m_graphs.add(node);
    }


    public Vector getGraphs()
    { return m_graphs; }


    public String toString()
    { return m_name; }


    protected String m_name = null;
    protected int m_type;
    protected ProfileCount m_ptotal = null;
    /**
     * Stays null until the first addGraph, so getGraphs can return null.
     */
    protected Vector m_graphs = null;
    protected HashMap m_childcalls = null;
}
