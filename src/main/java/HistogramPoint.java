import java.text.NumberFormat;

class HistogramPoint extends LineNumber {
    
    /**
     *
     * <code>HistogramPoint</code> creates a histogram point.  This contains a point on the histogram graph and
     * the point along the horizontal scale to which it is attached. Every histogram point is paired with some
     * piece of code.  For instance, in a histogram showing Top-10 launches, each launch is attached to the line of
     * code launching the object.
     *
     * Finally, as an include can show up multiple times in a graph, we may have to make a distinction between
     * i.e. line 12 in the include and line 12 in the caller.  To do that, we can have the multiple constructor
     * that takes a reference point as well as a LineNumber.
     *
     * @param point The LineNumber (tied to a ProfileNode) in the caller's ProfileNode
     * @param value the value associated with the horizontal element.
     * @param units the unit of measure we use in this graph.
     */
    public HistogramPoint(LineNumber point, double value, String units) {
        // The node and line are copied in; the LineNumber object itself is not kept.
        super(point.getNode(), point.getLine());
        m_value = value;
        m_units =units;
    }
    
    /**
     * A reference node makes points with the same module and line compare as different.
     */
    public HistogramPoint(LineNumber point, ProfileNode fnode, double value, String units) {
        super(point.getNode(), point.getLine());
        m_value = value;
        m_fnode = fnode;
        m_units = units;
    }
    
    /**
     *
     * <code>HistogramPoint</code> is used when we don't need a line number -- for if we create a graph-only
     * histogram.
     *
     * @param fnode the node named in this histogram.
     * @param value the value associated with the horizontal element.
     * @param units the unit of measure we use in this graph.
     */
    public HistogramPoint(ProfileNode fnode, double value, String units) {
        // A point with no module and line -1 sorts before any point that has a module.
        super(null, -1);
        m_value = value;
        m_fnode = fnode;
        m_units = units;
    }
    
    /**
     *
     * <code>compareTo</code> returns the difference between this object and the target passed in to us.
     * This is overridden to basically call on the LineNumber compare method if the referenced node is the same,
     * then causes nodes containing this data point to be sorted alphabetically.
     *
     * @param o a target object to compare. Throws a NullPointerException if this object is null.
     * @return an int indicating the relationship between this and the test object.
     */
    public int compareTo(Object o) {
        // Points order by module name and line first. Ties are broken by reference node: a point
        // with none comes before one that has one, then by name. An argument that is not a
        // LineNumber throws ClassCastException in the base compare.
        int retval = super.compareTo(o);
        
        // A tie with something that is not a HistogramPoint keeps the base result.
        if (retval != 0 || !(o instanceof HistogramPoint)) {
            return (retval);
        }
        
        HistogramPoint hp = (HistogramPoint)o;
        
        if (m_fnode == null && hp.getReferenceNode() != null) {
            retval = -1;
        }
        else if (m_fnode != null) {
            if (hp.getReferenceNode() == null) {
                retval = 1;
            }
            else {
                retval = m_fnode.getName().compareTo(hp.getReferenceNode().getName());
            }
        }
        
        return (retval);
    }
    
    /**
     *
     * <code>toString</code> is the string describing this bar in the histogram.
     *
     */
    public String toString() {
        String retval = "";
        if (m_node != null) {
            retval = ProfileRC.getResString("msg.seg.module") + m_node.getName();
            // Lines are stored from 0, so 1 is added for display; -1 marks no line and is left
            // out.
            if (m_line != -1) {
                retval += (ProfileRC.getResString("msg.seg.line") + (m_line+1));
            }
        }
        
        // When both are present, the module part goes in parentheses after the reference node's
        // name.
        if (m_fnode != null) {
            if (retval.length() != 0) {
                retval = " (" + retval + ")";
            }
            // User and external functions get the function label; other types show their own type
            // name.
            if (m_fnode.getType() == ProfileNode.USERFUNCTION ||
                m_fnode.getType() == ProfileNode.EXTFUNCTION) {
                retval = ProfileRC.getResString("msg.seg.upper.case.function") + m_fnode.getName() + retval;
            }
            else {
                retval = m_fnode.getTypeName() + ": " + m_fnode.getName() + retval;
            }
        }
        
        if (retval.length() != 0) {
            retval += ", ";
        }
        
        // Whole values print without decimals, e.g. 12.0 as 12. Others get exactly two decimals
        // and no grouping, e.g. 3.14159 as 3.14, with the default locale's decimal separator.
        if ( Math.rint(m_value) == m_value ) {
            long mv = (long)m_value;
            retval += (mv + " " + m_units);
        }
        else {
            // The format is created once per point, on first need.
            if (m_nf == null) {
                m_nf = NumberFormat.getInstance();
                m_nf.setMaximumFractionDigits(2);
                m_nf.setMinimumFractionDigits(2);
                m_nf.setGroupingUsed(false);
            }
            retval += (m_nf.format(m_value) + " " + m_units);
        }
        
        return (retval);
    }
    
    public boolean equals(Object o) {
        // Equality follows compareTo, so points with the same module, line and reference node name
        // are equal whatever their values.
        return( compareTo(o) == 0 );
    }
    
    double getValue() { return (m_value); }
    
    ProfileNode getReferenceNode() { return (m_fnode); }
    
    private ProfileNode m_fnode = null;
    private double m_value = 0.0;
    private String m_units;
    private NumberFormat m_nf = null;
}
