/*
 * Loads a profiler output file into an in-memory model and serves it to callers. The constructor
 * checks a six-byte signature and a version, reads a total count, then a numbered list of profile
 * nodes that it sorts into per-kind Vectors. It then reads call-graph records, each naming its
 * parent through a chain of node and line references, so each record refers to ancestor graphs
 * read before it. The top-level graphs are finally hung under one root graph owned by this
 * instance. Histograms of hits and time per function and per source line are built on first
 * request and cached.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Acts both as the loaded profile and as a node of kind INSTANCE, so it can own graphs and appear
 * among the functions it lists.
 */
public class ProfileInstance extends ProfileNode
{
    /**
     * Reads the whole file in one pass and turns any failure into a ProfileException; the root
     * graph is built only after the stream was read without error.
     */
    public ProfileInstance(String filespec) throws ProfileException
    {
        super(ProfileNode.INSTANCE, "ExecutionInstance");

        DataInputStream input = null;
        try
        {
            File pfile = new File(filespec);
            m_filename = pfile.getAbsolutePath();
            m_filesize = pfile.length();
            m_datetime = pfile.lastModified();
            FileInputStream fis = new FileInputStream(filespec);
            input = new DataInputStream(new BufferedInputStream(fis));

            // The signature is compared first, then a 16-bit version that must equal FILE_VERSION;
            // either check refuses the file before any node is read.
            byte[] miniread = new byte[6];

            input.read(miniread);

            if (!(new String(miniread).equals("DJPROF")))
                throw new ProfileException("File "+filespec+" is not a valid profile output file");

            short version = input.readShort();

            if (version != FILE_VERSION)
                throw new ProfileException("File "+filespec+" is version "+version+" which I cannot read");


            m_pcount = new ProfileCount(input);

            int pcount = input.readInt();

            Vector nodes = new Vector();

            for (int n = 0; n < pcount; n++)
                nodes.add(ProfileNode.newNode(input));

            // The instance is appended after the file's nodes, so owner index pcount in later
            // records designates this object; with 5 nodes read, owner 5 is the instance.
            nodes.add(this);

            m_pnodes = new ProfileNode[nodes.size()];
            m_pnodes = (ProfileNode[])nodes.toArray(m_pnodes);


            // The instance is listed first among all functions and other nodes; the loop below
            // skips it by identity so it is not added twice.
            m_allfuncs.add(this);

            m_onodes.add(this);

            for (int i = 0; i < m_pnodes.length; i++)
            {
                ProfileNode node = m_pnodes[i];

                // Modules are kept apart from m_allfuncs, so name lookups and the function pass of
                // the histograms never see them.
                if (node.getType() == ProfileNode.USERFUNCTION)
                {
                    UserFunctionNode userfunc = (UserFunctionNode)node;

                    m_allfuncs.add(userfunc);
                    m_userfuncs.add(userfunc);

                    // A user function without a module is linked by its module number, an index
                    // into m_pnodes that must hold a ModuleNode; since every node is already read,
                    // it may point at a later entry.
                    if (userfunc.getModule() == null)
                    {
                        if (userfunc.getModuleNumber() != -1)
                            userfunc.setModule((ModuleNode)m_pnodes[userfunc.getModuleNumber()]);
                        else
                            throw new ProfileException("Unknown owner module for function "+
                                                       userfunc.getName());
                    }
                }
                else if (node.getType() == ProfileNode.FUNCTION)
                {
                    m_allfuncs.add(node);
                    m_functions.add(node);
                }
                else if (node.getType() == ProfileNode.EXTFUNCTION)
                {
                    m_allfuncs.add(node);
                    m_extfuncs.add(node);
                }
                else if (node.getType() == ProfileNode.MODULE)
                    m_modules.add(node);
                else if (node != this)
                {
                    // Remaining kinds, such as events, property access or conversions, are kept
                    // both as callable functions and in the other-nodes list.
                    m_allfuncs.add(node);
                    m_onodes.add(node);
                }
            }


            // Now read the graph nodes

            int gcount = input.readInt();

            for (int n = 0; n < gcount; n++)
            {
                // chainlen counts the ints before the graph data: three per ancestor plus one for
                // the owner, so 1 means a top-level graph and 7 means two ancestors, consumed as 7
                // to 4 to 1.
                short chainlen = input.readShort();
                GraphNode parent = null;
                LineNumber lparent = null;

                // Walk the parent chain (owner, line, module triples) down to the direct parent
                while (chainlen > 1)
                {
                    int owner = input.readInt();
                    int linenum = input.readInt();
                    int modnum = input.readInt();
                    ProfileNode pnode = m_pnodes[owner];

                    chainlen -= 3;

                    // The first ancestor is the top-level graph of its owner; each further
                    // ancestor is found as a child of the previous one under the line it was
                    // called from.
                    if (parent == null)
                    {
                        parent = (GraphNode)m_gnodes.get(pnode);
                    }
                    else
                    {
                        parent = parent.getChild(pnode, lparent);
                        if (parent == null)
                            throw new ProfileException("Unable to find child in parent!");
                    }

                    // An ancestor's call site is a module line when a module number is given,
                    // otherwise the owner node itself with line -1.
                    if (modnum != -1)
                    {
                        lparent = new LineNumber((ModuleNode)m_pnodes[modnum], linenum);
                    }
                    else
                    {
                        lparent = new LineNumber(pnode, -1);
                    }
                }

                int owner = input.readInt();

                GraphNode node = new GraphNode(input);

                ProfileNode onode = m_pnodes[owner];

                // Registering the graph with its owner lets per-node figures such as
                // getExclusiveTime sum over all graphs of that node.
                node.setOwner(onode);

                onode.addGraph(node);

                // m_gnodes is keyed by owner node, so it holds one top-level graph per owner;
                // those entries become the root graph's children after loading.
                if (parent == null)
                    m_gnodes.put(onode, node);
                else
                {
                    node.setParent(parent);
                    parent.addChild(node, lparent);
                    // Also indexed by the caller's line so getChildGraphs can list the calls made
                    // from that line.
                    addLineGraph(lparent, node);
                }

                // Per-line counts for this graph follow, each entry starting with a module index
                // and a line number before the LineNode data.
                short clcount = input.readShort();

                for (int g = 0; g < clcount; g++)
                {
                    int modnum =  input.readInt();
                    int linenum =  input.readInt();
                    LineNumber lnum = new LineNumber((ModuleNode)m_pnodes[modnum], linenum);

                    LineNode ln = new LineNode(input, lnum);

                    node.addLine(ln);
                }
            }
        }
        catch (FileNotFoundException fnf)
        { throw new ProfileException("Error opening "+filespec+": "+fnf.getMessage()); }
        catch (IOException ioe)
        { throw new ProfileException("Error reading "+filespec+": "+ioe.getMessage()); }
        // The file is closed whether the load succeeds or is refused.
        finally
        {
            // Errors from close are ignored so they cannot replace a read error or undo a
            // completed load.
            try { if (input != null) input.close(); } catch (IOException ioe) {}
        }


        // Attach the top-level graphs to a common root graph

        m_rootgraph = new GraphNode(m_pcount);
        // The root graph carries the file's total count and is owned by this instance, so
        // getRootGraph gives a single tree over all top-level graphs.
        m_rootgraph.setOwner(this);
        addGraph(m_rootgraph);


        Iterator iter = m_gnodes.values().iterator();

        while (iter.hasNext())
        {
            GraphNode gnode = (GraphNode)iter.next();

            gnode.setParent(m_rootgraph);
            // Every top-level graph is attached under a line reference built from this instance
            // alone.
            m_rootgraph.addChild(gnode, new LineNumber(this));
        }
    }


    public String getName()
    { return m_filename; }

    public long getLength()
    { return m_filesize; }

    public long getDateTime()
    { return m_datetime; }


    /**
     * Linear search by exact name over m_allfuncs in load order, returning the first match or
     * null; the instance's own name here is its absolute file path.
     */
    public ProfileNode getFunctionNode(String name)
    {
        for (int i = 0; i < m_allfuncs.size(); i++)
        {
            ProfileNode node = (ProfileNode)m_allfuncs.get(i);
            if (node.getName().equals(name)) return node;
        }
        return null;
    }


    public String getTypeName()
    { return ProfileRC.getResString("type.instance"); }


    /**
     * These getters return the live Vectors, not copies, so a caller that edits one changes this
     * instance's lists.
     */
    public Vector getModules()
    { return m_modules; }


    public Vector getFunctions()
    { return m_functions; }


    public Vector getUserFunctions()
    { return m_userfuncs; }


    public Vector getExtFunctions()
    { return m_extfuncs; }


    public Vector getOtherNodes()
    { return m_onodes; }


    public GraphNode getRootGraph()
    { return m_rootgraph; }



    /**
     * Both histograms are built together on the first call to either getter and then reused.
     */
    public HistogramPoint[] getIterationHistogram()
    {
        if (m_ithist == null) buildHistograms();

        return(m_ithist);
    }


    public HistogramPoint[] getTimeHistogram()
    {
        if (m_timehist == null) buildHistograms();

        return(m_timehist);
    }


    /**
     * Indexed by the node numbers used in the file; the last entry is this instance.
     */
    ProfileNode[] getProfileNodes()
    { return m_pnodes; }


    ProfileCount getTotalCount()
    { return m_pcount; }



    /**
     * Each function gives one point per histogram; user functions are placed at their definition
     * line in their module, others carry no line. Times are scaled by 1000.0 to match the ms.
     * label.
     */
    private void buildHistograms()
    {
        TreeSet itree = new TreeSet();
        TreeSet ttree = new TreeSet();
        String iunits = "iteration(s)";
        String tunits = "ms.";


        // First, add all function nodes into the trees

        for (int i = 0; i < m_allfuncs.size(); i++)
        {
            ProfileNode pnode = (ProfileNode)m_allfuncs.get(i);

            if (pnode.getType() == ProfileNode.USERFUNCTION)
            {
                UserFunctionNode ufnode = (UserFunctionNode)pnode;
                ModuleNode mnode = ufnode.getModule();
                LineNumber lnum = new LineNumber(mnode,
                                                 mnode.getFunctionLine(ufnode.getName()));

                itree.add(new HistogramPoint(lnum, ufnode, ufnode.getTotalCount().getHits(), iunits));
                ttree.add(new HistogramPoint(lnum, ufnode, ufnode.getTotalCount().getTime()*1000.0, tunits));
            }
            else
            {
                itree.add(new HistogramPoint(pnode, pnode.getTotalCount().getHits(), iunits));
                ttree.add(new HistogramPoint(pnode, pnode.getTotalCount().getTime()*1000.0, tunits));
            }
        }


        // Now add lines from modules that have hits

        for (int i = 0; i < m_modules.size(); i++)
        {
            // Lines that define a function are skipped because the function's own point covers
            // them, as are lines with no count or zero hits; a module line with 3 hits yields a
            // point of 3 iterations and one of its time times 1000.
            ModuleNode module = (ModuleNode)m_modules.get(i);
            ProfileCount lcount;

            for (int l = 0; l < module.getLineCount(); l++)
            {
                lcount = module.getLineInfo(l);

                if ((!module.isFunctionDef(l)) && (lcount != null) && (lcount.getHits() > 0))
                {
                    LineNumber lnum = new LineNumber(module, l);

                    itree.add(new HistogramPoint(lnum, lcount.getHits(), iunits));
                    ttree.add(new HistogramPoint(lnum, lcount.getTime()*1000.0, tunits));
                }
            }
        }


        // The order HistogramPoint gives the TreeSet becomes the array order.
        m_ithist = new HistogramPoint[itree.size()];
        m_ithist = (HistogramPoint[])itree.toArray(m_ithist);

        m_timehist = new HistogramPoint[ttree.size()];
        m_timehist = (HistogramPoint[])ttree.toArray(m_timehist);
    }


    /**
     * Groups child graphs under the caller's line in a TreeMap, so LineNumber must be comparable;
     * several graphs called from one line share one Vector.
     */
    private void addLineGraph(LineNumber lnum, GraphNode node)
    {
        Vector lgraphs;

        if (!m_lnodes.containsKey(lnum))
        {
            lgraphs = new Vector();
            m_lnodes.put(lnum, lgraphs);
        }
        else
            lgraphs = (Vector)m_lnodes.get(lnum);

        lgraphs.add(node);
    }


    /**
     * Returns a new array, empty rather than null when no call was made from that line.
     */
    public GraphNode[] getChildGraphs(LineNumber lnum)
    {
        GraphNode[] graphs;
        Vector lgraphs = null;
        int gcount = 0;

        if (m_lnodes.containsKey(lnum))
        {
            lgraphs = (Vector)m_lnodes.get(lnum);
            gcount = lgraphs.size();
        }

        graphs = new GraphNode[gcount];

        if (lgraphs != null)
            graphs = (GraphNode[])lgraphs.toArray(graphs);

        return graphs;
    }

    /**
     * Every node read from the file, plus this instance as the last entry.
     */
    private ProfileNode[] m_pnodes = null;
    private Vector m_modules = new Vector();
    private Vector m_allfuncs = new Vector();
    private Vector m_userfuncs = new Vector();
    private Vector m_extfuncs = new Vector();
    private Vector m_functions = new Vector();
    private Vector m_onodes = new Vector();
    /**
     * Top-level graphs keyed by owner node, filled while reading.
     */
    private HashMap m_gnodes = new HashMap();
    /**
     * Child graphs keyed by the line they were called from.
     */
    private TreeMap m_lnodes = new TreeMap();
    private GraphNode m_rootgraph = null;
    private ProfileCount m_pcount = null;
    private HistogramPoint[] m_ithist = null, m_timehist = null;
    private String m_filename = null;
    private long m_filesize = 0, m_datetime = 0;

    /**
     * The only file version the constructor accepts.
     */
    static final int FILE_VERSION = 1;
}
