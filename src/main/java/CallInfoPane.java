import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * The CallInfoPane displays information about a user function or module.
 * It contains three main panes: the function/module information pane
 * at the top, a pane showing a breakdown of time spent in each child node,
 * and a pane showing a breakdown of time by parents.
 *
 * A user can double-click on a child pane item to show caller/child
 * breakdown on the child, or he can double-click on a caller to make
 * that caller to the selected node.
 *
 * All panes are updated when the user selects another function.
 *
 */

public class CallInfoPane extends JPanel
{
    /*
     * Builds the info panel and the caller and callee chart panes,
     * then selects the owner of the profile's root graph.
     */
    public CallInfoPane(ProfileInstance profile, Color background)
    {
        // fill the background
        setBackground(background);

        // define layout
        setLayout(new BorderLayout());
        m_profile = profile;

        // allocate listeners vector
        m_listeners = new Vector();

        // insert info panel
        m_info = new InfoPanel();
        add(m_info, BorderLayout.NORTH);

        // create a grid of two charts
        JPanel gridpanel = new JPanel();
        // The default GridLayout is one row, so the two chart panels sit side by side at equal
        // width.
        gridpanel.setLayout(new GridLayout());

        // create chart and grid bag each
        for (int k=0; k<2; k++)
        {
            // create chart pane
            ChartPane p = new ChartPane();

            // create a panel with grid-bag manager
            JPanel cp = new JPanel();
            GridBagLayout layout = new GridBagLayout();
            cp.setLayout(layout);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridx = 0;
            gbc.gridy = 0;

            JLabel label = null;
            // Pass 0 builds the callers chart (first, left), pass 1 the called chart.
            if (k==0)
            {
                label = new
                JLabel(ProfileRC.getResString("label.callers"));
                m_callpane = p;
            }
            else
            {
                label = new
                JLabel(ProfileRC.getResString("label.called"));
                m_childpane = p;
            }
            label.setAlignmentX(0.5f);
            layout.setConstraints(label, gbc);
            cp.add(label);

            // add chart in grid bag
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridy = 1;
            gbc.weightx = 1;
            gbc.weighty = 1;
            // Scroll bars are disabled, so the chart is sized to the viewport.
            JScrollPane sp = new JScrollPane(p,
                                             JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            layout.setConstraints(sp, gbc);
            cp.add(sp);

            // add grid-bag panel in container
            gridpanel.add(cp);
        }

        // setNode below needs m_info and both chart panes to be assigned, so it must stay after
        // the loop. The chart listeners are added after the first selection.
        add(gridpanel, BorderLayout.CENTER);

        // set the initial node
        setNode(profile.getRootGraph().getOwner());

        // add listeners
        m_childpane.addChartListener(new ChildChartListener());
        m_callpane.addChartListener(new CallerChartListener());
    }

    /**
     * Compute and display info about node.
     */
    public void setNode(ProfileNode node)
    {
        // return if no change to node
        if (m_curnode == node)
            return;
        // The check above compares references, so selecting the same node again does not refresh
        // the panes. The node must be non-null here: setInfo accepts null, but the chart steps
        // below dereference the node.
        m_curnode = node;

        // update info
        m_info.setInfo(node);

        // first update child panel
        m_childpane.clear();

        // add the current node's exclusive time
        m_childpane.addDataPoint(new CallChild(node),
                                 node.getExclusiveTime()*1000);

        // add all other called nodes
        HashMap calledNodes = node.getCalledNodes();
        // Points are added in HashMap iteration order, which is unspecified.
        Iterator it = calledNodes.keySet().iterator();
        while (it.hasNext())
        {
            ProfileNode cn = (ProfileNode)it.next();
            ProfileCount pc = (ProfileCount)calledNodes.get(cn);

            // add to the child pane
            m_childpane.addDataPoint(new CallChild(cn), pc.getTime()*1000);
        }
        m_childpane.repaint();

        // then the caller pane
        m_callpane.clear();
        Vector callers = buildCallers();
        for (int i=0; i<callers.size(); i++)
        {
            CallParent cp = (CallParent)callers.get(i);
            // Caller times are converted from seconds to ms, like the child chart.
            m_callpane.addDataPoint(cp, cp.getCount().getTime()*1000);
        }
        m_callpane.repaint();
    }

    /**
     * Builds one CallParent per distinct caller line. Graph nodes of the current node that are
     * called from the same line are merged, and their counts are summed. Graph nodes without a
     * parent, or whose parent gives no caller line, add nothing. A null graph list gives an empty
     * result.
     */
    private Vector buildCallers()
    {
        // build list of callers
        Vector callers = new Vector();
        Vector ncd = m_curnode.getGraphs();
        for (int i=0; ncd != null && i<ncd.size(); i++)
        {
            // get node in graph
            GraphNode gn = (GraphNode)ncd.get(i);

            // get call line in parent node
            if (gn.getParent() != null)
            {
                LineNumber cl =
                    gn.getParent().getCallerLine(gn);
                if (cl != null)
                {
                    // find node in vector
                    CallParent cp = null;
                    // Linear search, so building is quadratic in the number of distinct caller
                    // lines.
                    for (int j=0; j<callers.size() && cp == null; j++)
                    {
                        CallParent p = (CallParent)callers.get(j);
                        if (p.equals(cl))
                            cp = p;
                    }

                    // create new caller if necessary
                    if (cp == null)
                    {
                        cp = new CallParent(cl);
                        // The function is attached only when the entry is created, taken from the
                        // parent owner of the first graph node seen for this line.
                        callers.add(cp);

                        // add function if the owner is a user function
                        ProfileNode n = gn.getParent().getOwner();
                        // Only user function owners are cast to UserFunctionNode. Other owners
                        // leave the function null, and the location node is used instead.
                        if (n.getType() == ProfileNode.USERFUNCTION)
                            cp.setFunction((UserFunctionNode)n);
                    }

                    // add counts to caller
                    cp.getCount().add(gn.getProfileCount());
                }
            }
        }

        // sort callers vector
        Collections.sort(callers);

        // Sorted by the ordering CallParent inherits from LineNumber. Collections.sort throws
        // ClassCastException if the elements are not mutually comparable.
        return callers;
    }

    // a CallParent has module/line and function (optional) fields
    private class CallParent extends LineNumber
    {
        CallParent(LineNumber l)
        {
            super(l.getNode(), l.getLine());
            // A null module is reported on standard output but still accepted.
            if (l.getNode() == null)
                System.out.println(ProfileRC.getResString("msg.callparent.with.null.module"));
        }

        void addCount(ProfileCount pc)
        {
            m_pc.add(pc);
        }

        ProfileCount getCount()
        {
            return m_pc;
        }

        UserFunctionNode getFunction()
        {
            return m_function;
        }

        void setFunction(UserFunctionNode f)
        {
            m_function = f;
        }

        public String toString()
        {
            String msg = null;
            if (m_node.getType() == ProfileNode.MODULE)
            {
                msg = ProfileRC.getResString("msg.seg.module")+ m_node.getName();
                // -1 means no line. Stored lines are shown one-based, so m_line 0 displays as 1.
                if (m_line != -1)
                {
                    msg += ProfileRC.
                        getResString("msg.seg.line") + (m_line+1);
                }
            }
            else
                msg = m_node.getTypeName() + ": " + m_node.getName();

            // add function if any
            if (m_function != null)
            {
                // With a function the text becomes the function label and name, followed by the
                // location text in parentheses.
                msg = ProfileRC.getResString("msg.seg.function") +
                    m_function.getName()+" ("+msg+")";
            }

            return msg;
        }

        private ProfileCount m_pc = new ProfileCount();
        private UserFunctionNode m_function = null;
    }

    // class to represent a child node on which other info panes will
    // depend
    private class CallChild
    {
        CallChild(ProfileNode n)
        {
            m_node = n;
        }

        ProfileNode getNode()
        {
            return m_node;
        }

        public String toString()
        {
            String msg = null;
            UserFunctionNode f = null;
            switch (m_node.getType())
            {
            case ProfileNode.MODULE:
                msg = ProfileRC.getResString("msg.seg.upper.case.module") + m_node.getName();
                break;

            case ProfileNode.USERFUNCTION:
                f = (UserFunctionNode)m_node;
                msg = ProfileRC.getResString("msg.seg.upper.case.function") + f.getName() +
                        ProfileRC.getResString("msg.seg.module2") + f.getModule().getName() + ")";
                break;

            case ProfileNode.EXTFUNCTION:
            case ProfileNode.FUNCTION:
                msg = ProfileRC.getResString("msg.seg.upper.case.function") + m_node.getName();
                break;

            default:
                msg = m_node.getTypeName() + ": " + m_node.getName();
                break;
            }

            return msg;
        }

        private ProfileNode m_node = null;
    }

    // components specifying node information
    private class InfoPanel extends JPanel
    {
        // CTOR
        InfoPanel()
        {
            setBorder(BorderFactory.createEtchedBorder());
            GridBagLayout g = new GridBagLayout();
            setLayout(g);
            GridBagConstraints gbc = new GridBagConstraints();

            // add strings
            makeLabel(g, gbc, 0, 0, ProfileRC.getResString("label.node"));
            makeLabel(g, gbc, 0, 1, ProfileRC.getResString("label.module"));

            makeLabel(g, gbc, 2, 0, ProfileRC.getResString("label.total.time"));
            makeLabel(g, gbc, 2, 1, ProfileRC.getResString("label.exclusive.time"));
            makeLabel(g, gbc, 2, 2, ProfileRC.getResString("label.iterations"));

            // add entry boxes
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.gridx = 1;
            gbc.gridy = 0;
            g.setConstraints(m_fname, gbc);
            add(m_fname);
            gbc.gridy = 1;
            g.setConstraints(m_mname, gbc);
            add(m_mname);

            // The time column receives half the extra width given to the name column.
            gbc.weightx = 0.5;
            gbc.gridx = 3;
            gbc.gridy = 0;
            g.setConstraints(m_ttime, gbc);
            add(m_ttime);
            gbc.gridy = 1;
            g.setConstraints(m_etime, gbc);
            add(m_etime);
            gbc.gridy = 2;
            g.setConstraints(m_calls, gbc);
            add(m_calls);

            // Always two decimals and no grouping, e.g. 1234.5 formats as "1234.50" (separator per
            // default locale).
            m_nf = NumberFormat.getInstance();
            m_nf.setMaximumFractionDigits(2);
            m_nf.setMinimumFractionDigits(2);
            m_nf.setGroupingUsed(false);
        }

        /**
         * Initialize components with values in node.
         */
        void setInfo(ProfileNode node)
        {
            String fname = null;
            String mname = null;

            // update from node if non-null
            if (node != null)
            {
                // set function name
                switch (node.getType())
                {
                // The profile instance shows its name in the module field.
                case ProfileNode.INSTANCE:
                    // show the node name in the module field
                    m_fname.setText("");
                    m_mname.setText(node.getName());
                    break;

                case ProfileNode.MODULE:
                {
                    ModuleNode mnode = (ModuleNode)node;
                    m_fname.setText("");
                    m_mname.setText(mnode.getName());
                    break;
                }

                case ProfileNode.USERFUNCTION:
                {
                    UserFunctionNode ufn =(UserFunctionNode)node;
                    ModuleNode mn = ufn.getModule();
                    m_fname.setText(ufn.getName());
                    m_mname.setText(mn.getName());
                    break;
                }

                // Other types show their name in the function field and leave the module empty.
                default:
                    m_fname.setText(node.getName());
                    m_mname.setText("");
                }

                // times are in seconds: multiply by 1000 to get ms.
                m_ttime.setText(m_nf.format(node.getTotalCount().getTime()*1000) + " ms.");
                // Exclusive time in seconds, scaled to ms like the total above.
                m_etime.setText(m_nf.format(node.getExclusiveTime()*1000) + " ms.");
                m_calls.setText(String.valueOf(node.getTotalCount().getHits()));
            }
            else
            {
                // reset values
                m_fname.setText("");
                m_mname.setText(ProfileRC.getResString("text.all.modules"));
                // The reset values carry no " ms." suffix, unlike the values set for a node.
                m_ttime.setText("0.00");
                m_etime.setText("0.00");
                m_calls.setText("0");
            }
        }

        // create label and put in g at x,y
        private void makeLabel(GridBagLayout g,
                               GridBagConstraints gbc,
                               int x, int y,
                               String value)
        {
            // create blank label
            JLabel l = new JLabel();

            // initialize constraint
            gbc.gridx = x;
            gbc.gridy = y;
            // gbc is shared with the caller, so every field is reset here rather than relying on
            // earlier values.
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;

            // add into grid bag
            g.setConstraints(l, gbc);
            add(l);

            // set the text
            l.setText(value+"   ");
        }

        private JLabel m_fname = new
            JLabel(ProfileRC.getResString("label.dummy.function"));
        private JLabel m_mname = new
            JLabel(ProfileRC.getResString("label.dummy.module"));
        /**
         * Initial texts, overwritten by the first setInfo call.
         */
        private JLabel m_ttime = new JLabel("123");
        private JLabel m_etime = new JLabel("12");
        private JLabel m_calls = new JLabel("37");
        private NumberFormat m_nf;
    }

    // listener for when user double-clicks on second chart pane
    private class ChildChartListener implements ChartListener
    {
        ChildChartListener()
        {
            JMenuItem menuitem;

            // add 'show callers' menu item
            menuitem = new
                JMenuItem(ProfileRC.getResString("menu.item.show.callers"));
            menuitem.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent evt)
                {
                    setNode(m_curchild.getNode());
                }
            });
            m_popup.add(menuitem);

            // add separator
            m_popup.addSeparator();

            // add 'go to code'
            menuitem = new
                JMenuItem(ProfileRC.getResString("menu.item.show.code"));
            menuitem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt)
                {
                    for (int i=0; i<m_listeners.size(); ++i)
                    {
                        DJProfileListener l = (DJProfileListener)m_listeners.get(i);
                        // -1 passes no specific line. This item is enabled only for modules and
                        // user functions.
                        l.showCode(m_curchild.getNode(), -1);
                    }
                }
            });
            m_popup.add(menuitem);
        }

        public void mouseClicked(MouseEvent event, Object elem)
        {
            // look for double-click
            if (event.getModifiers() == MouseEvent.BUTTON1_MASK &&
                event.getClickCount() == 2)
            {
                // cast to a child node
                CallChild child = (CallChild)elem;
                setNode(child.getNode());
            }
        }

        /**
         * Popup triggers come on press on some platforms and on release on others, so both events
         * are checked.
         */
        public void mousePressed(MouseEvent event, Object elem)
        {
            // show popup menu
            maybeShowPopup(event, elem);
        }

        public void mouseReleased(MouseEvent event, Object elem)
        {
            // show popup menu
            maybeShowPopup(event, elem);
        }

        private void maybeShowPopup(MouseEvent event, Object elem)
        {
            if (event.isPopupTrigger())
            {
                // The menu actions read m_curchild, so it must be set here before the menu is
                // shown.
                m_curchild = (CallChild)elem;
                int ntype = m_curchild.getNode().getType();

                // only show for module or function
                if (ntype == ProfileNode.MODULE ||
                    ntype == ProfileNode.USERFUNCTION)
                {
                    // focus on source
                    m_popup.getComponent(2).setEnabled(true);
                }
                else
                {
                    // Index 2 is the 'show code' item: 0 is 'show callers' and 1 is the separator.
                    // Adding or reordering menu items in the constructor must keep this index in
                    // step.
                    m_popup.getComponent(2).setEnabled(false);
                }

                // show the menu
                m_popup.show(event.getComponent(), event.getX(), event.getY());
            }
        }

        private JPopupMenu m_popup = new JPopupMenu();
        private CallChild m_curchild;
    }

    // listener for when user double-clicks on first chart pane
    private class CallerChartListener implements ChartListener
    {
        CallerChartListener()
        {
            JMenuItem menuitem;

            // add 'show parent' menu item
            menuitem = new
                JMenuItem(ProfileRC.getResString("menu.item.show.callees"));
            // Prefers the attached function. Otherwise the chart switches to the caller's location
            // node.
            menuitem.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent evt)
                {
                    // use the function pointer if defined
                    if (m_curparent.getFunction() != null)
                        setNode(m_curparent.getFunction());
                    else
                        setNode(m_curparent.getNode());
                }
            });
            m_popup.add(menuitem);

            // add separator
            m_popup.addSeparator();

            // add 'go to source'
            menuitem = new
                JMenuItem(ProfileRC.getResString("menu.item.show.code"));
            menuitem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt)
                {
                    // use the function node if defined
                    ProfileNode select = m_curparent.getFunction();
                    if (select == null)
                        select = m_curparent.getNode();

                    // get line
                    int line = m_curparent.getLine();

                    // set code in all listeners
                    for (int i=0; i<m_listeners.size(); ++i)
                    {
                        DJProfileListener l = (DJProfileListener)m_listeners.get(i);
                        // The line is passed as stored, not the one-based form shown by
                        // CallParent.toString.
                        l.showCode(select, line);
                    }
                }
            });
            m_popup.add(menuitem);
        }

        public void mouseClicked(MouseEvent event, Object elem)
        {
            // look for double-click
            if (event.getModifiers() == MouseEvent.BUTTON1_MASK &&
                event.getClickCount() == 2)
            {
                // cast to a caller
                CallParent c = (CallParent)elem;
                // Same choice as the popup action: the function if attached, otherwise the
                // location node.
                if (c.getFunction() != null)
                    setNode(c.getFunction());
                else
                    setNode(c.getNode());
            }
        }

        public void mousePressed(MouseEvent event, Object elem)
        {
            // show popup menu
            maybeShowPopup(event, elem);
        }

        public void mouseReleased(MouseEvent event, Object elem)
        {
            // show popup menu
            maybeShowPopup(event, elem);
        }

        private void maybeShowPopup(MouseEvent event, Object elem)
        {
            if (event.isPopupTrigger())
            {
                // The menu actions read m_curparent, so it must be set here before the menu is
                // shown. Only the location node's type decides the enabled state below, even when
                // a function is attached.
                m_curparent = (CallParent)elem;
                int ntype = m_curparent.getNode().getType();

                // only show for module or function
                if (ntype == ProfileNode.MODULE ||
                    ntype == ProfileNode.USERFUNCTION)
                {
                    // focus on source
                    m_popup.getComponent(2).setEnabled(true);
                }
                else
                {
                    // Index 2 is the 'show code' item, after the first item and the separator.
                    // Reordering menu items breaks this.
                    m_popup.getComponent(2).setEnabled(false);
                }

                // show the menu
                m_popup.show(event.getComponent(), event.getX(), event.getY());
            }
        }

        private JPopupMenu m_popup = new JPopupMenu();
        private CallParent m_curparent;
    }

    // listeners asked to show code for a selected node
    public void addProfileListener(DJProfileListener l)
    {
        // Duplicates are not checked, so a listener added twice receives showCode twice. remove
        // drops only the first occurrence.
        m_listeners.add(l);
    }

    public void removeProfileListener(DJProfileListener l)
    {
        m_listeners.remove(l);
    }

    // components
    private ProfileNode m_curnode = null;
    private ChartPane m_callpane;
    private ChartPane m_childpane;
    private InfoPanel m_info;
    private Vector m_listeners;

    // profile data
    private ProfileInstance m_profile;
}
