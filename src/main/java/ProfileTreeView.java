/*
 * Shows profile results in a horizontal split pane: a tree of categories on the left and, on the
 * right, a table or source listing chosen by the tree selection. The tree's selection listener
 * builds each category table on first use and caches it. Selecting a module or user function calls
 * showNode, which reuses one CodeTable and scrolls it to a line. Double clicks and popup triggers
 * on table rows go to maybeDoMouse, which offers RunListenerAction (notifies the registered
 * DJProfileListeners) and ShowCodeAction (jumps to code through selectNode). Column widths are
 * read from EngineProfilerSettings when tables are built and written back by saveColumnWidths; all
 * category tables share one width array.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class manages the view of the profile tree in the
 * EngineProfiler
 */
public class ProfileTreeView extends JSplitPane {
   
   /**
    * These labels are also the user objects of the category tree nodes, and valueChanged picks a
    * category by comparing the selected node's toString with them, so changing one string changes
    * both the shown text and the match.
    */
   private static final String PROFILE       = "Profile";
   private static final String MODULES       = "Modules";
   private static final String FUNCTIONS     = "Functions";
   private static final String UFUNCTIONS    = "User Functions";
   private static final String OTHERS        = "Other nodes";
   /**
    * ctor
    */
   public ProfileTreeView(ProfileInstance instance) {
      super(HORIZONTAL_SPLIT);
      setBackground(Color.white);
      // Kept for maybeDoMouse, which looks up function nodes and child graphs through it after
      // construction.
      m_instance = instance;
      // makeTree selects row 0 before it returns, so the combined Profile table is built and set
      // as the right component during construction.
      setLeftComponent(makeTree(instance));
      // valueChanged and showNode read this position and restore it after each swap of the right
      // component, so later swaps keep whatever position is current.
      setDividerLocation(190);
   }
   /**
    * Stores the current column widths in the settings
    */
   public void saveColumnWidths() {
      // Profile table
      if (m_table != null) {
         // Settings group 0 is the combined profile table; the indices match the five columns that
         // valueChanged reads back with defaults 300, 150, 50, 70 and 70.
         for (int i = 0; i < 5; ++i) {
            EngineProfilerSettings.setColumnWidth(
                  0, i,
                  m_table.getColumnModel().getColumn(i).getPreferredWidth());
         }
      }
      // Code table
      if (m_codetab != null) {
         // Settings group 1 is the code table.
         for (int i = 0; i < 5; ++i) {
            EngineProfilerSettings.setColumnWidth(
                  1, i,
                  m_codetab.getColumnModel().getColumn(i).getPreferredWidth());
         }
      }
      // Get current widths of last node table
      if (m_jsp != null) {
         // The shown category table's widths are copied into m_nodecols only when the selection
         // leaves it, so they are copied here first to include resizing done since then.
         JTable t = (JTable)m_jsp.getViewport().getComponent(0);
         for (int i = 0; i < 3; ++i) {
            TableColumn col = t.getColumnModel().getColumn(i);
            m_nodecols[i] = col.getPreferredWidth();
         }
         m_jsp = null;
      }
      // Save widths of node tables
      if (m_nodecols != null) {
         // Settings group 2 holds the three widths shared by all category tables.
         for (int i = 0; i < m_nodecols.length; ++i) {
            EngineProfilerSettings.setColumnWidth(
                  2, i,
                  m_nodecols[i]);
         }
      }
   }
   /**
    * Used to change the node which is being displayed,
    * optionally scrolled to the given line (-1 for none)
    */
   public void selectNode(ProfileNode pn, int line) {
      // Only modules and user functions are in m_nodemap; any other node falls back to selecting
      // the root row, which shows the combined Profile table.
      if (!m_nodemap.containsKey(pn)) {
         m_tree.setSelectionRow(0);
         return;
      }
      // showNode reads m_selline; a positive value replaces a user function's start line as the
      // row to scroll to.
      if (line != -1) m_selline = line;
      TreePath tp = (TreePath)m_nodemap.get(pn);
      // Selecting a new path shows the node through valueChanged, which
      // resets m_selline to -1; if the path was already selected the
      // node has not been shown yet, so show it here
      m_tree.setSelectionPath(tp);
      if (line != -1 && m_selline != -1) showNode(pn);
      // Reset to 0 so that a later plain tree selection shows a user function at its own start
      // line.
      m_selline = 0;
   }
   /**
    * Builds the tree and fills m_nodemap with a TreePath for every module and user function, which
    * selectNode uses to select them.
    */
   private JComponent makeTree(ProfileInstance instance) {
      // Take the main profile node and turn it into a tree
      m_nodemap = new HashMap();
      // Create the tree nodes for the modules
      DefaultMutableTreeNode tn = new DefaultMutableTreeNode(PROFILE);
      DefaultMutableTreeNode mods = new DefaultMutableTreeNode(MODULES);
      tn.add(mods);
      
      Vector mod = instance.getModules();
      // path[0] stays the root, path[1] is the category, and path[2] is set for each leaf before
      // its TreePath is made.
      Object[] path = new Object[3];
      path[0] = tn;
      path[1] = mods;
      for (int i = 0; i < mod.size(); ++i) {
         ModuleNode mn = (ModuleNode)mod.get(i);
         DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(mn);
         mods.add(dmtn);
         path[2] = dmtn;
         TreePath p = new TreePath(path);
         m_nodemap.put(mn, p);
      }
      // Add the user functions
      DefaultMutableTreeNode ufuncs =
         new DefaultMutableTreeNode(UFUNCTIONS);
      tn.add(ufuncs);
      Vector uf = instance.getUserFunctions();
      // The root in path[0] is kept; only the category changes.
      path[1] = ufuncs;
      for (int i = 0; i < uf.size(); ++i) {
         ProfileNode fn = (ProfileNode)uf.get(i);
         DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(fn);
         ufuncs.add(dmtn);
         path[2] = dmtn;
         TreePath p = new TreePath(path);
         m_nodemap.put(fn, p);
      }
      // Add the functions less the user functions
      DefaultMutableTreeNode funcs = new DefaultMutableTreeNode(FUNCTIONS);
      // This category has no child nodes; its table lists getFunctions and getExtFunctions.
      tn.add(funcs);
      // Add the other nodes
      DefaultMutableTreeNode others = new DefaultMutableTreeNode(OTHERS);
      tn.add(others);
      
      m_tree = new JTree(tn);
      // With single selection, the new lead path is the only selected node.
      m_tree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
      m_tree.addTreeSelectionListener(
         new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
               // A null lead path means the selection was cleared, so the right pane is left as it
               // is.
               if (e.getNewLeadSelectionPath() == null) return;
               // Remember the column widths of the last node table
               DefaultMutableTreeNode dmtn =
                  (DefaultMutableTreeNode)
                     e.getNewLeadSelectionPath().getLastPathComponent();
               // All category tables share m_nodecols, so the table being left stores its widths
               // before the next one applies them.
               if (m_jsp != null) {
                  JTable t = (JTable)m_jsp.getViewport().getComponent(0);
                  TableColumn col;
                  for (int i = 0; i < 3; ++i) {
                     col = t.getColumnModel().getColumn(i);
                     m_nodecols[i] = col.getPreferredWidth();
                  }
                  m_jsp = null;
               }
               if (dmtn == null) return;
               Object o = dmtn.getUserObject();
               JScrollPane jps = null;
               // showNode sets m_curnode again for ProfileNode selections; the code table's mouse
               // handler reads it to know which module its rows belong to.
               m_curnode = null;
               if (o instanceof ProfileNode) {
                  ProfileNode pn = (ProfileNode)o;
                  // showNode swaps the right component itself, so jps stays null and the swap at
                  // the end is skipped.
                  showNode(pn);
               }
               else if (o.toString().equals(PROFILE)) {
                  // Built once; rows are other nodes, modules, user functions and functions in
                  // that order; external functions are not included.
                  if (m_proflist == null) {
                     Vector v = new Vector();
                     v.addAll(instance.getOtherNodes());
                     v.addAll(instance.getModules());
                     v.addAll(instance.getUserFunctions());
                     v.addAll(instance.getFunctions());
                     final Vector allnodes = v;
                     final TableSorter sorter =
                        new TableSorter(
                           new ProfileTableModel(allnodes));
                     JTable table = new JTable(sorter);
                     sorter.setTableHeader(table.getTableHeader());
                     table.addMouseListener(
                        new MouseAdapter() {
                           public void mouseClicked(MouseEvent e) {
                              // The modifiers must equal BUTTON1_MASK exactly, so a double click
                              // with a modifier key held does nothing.
                              if (e.getModifiers() ==
                                    InputEvent.BUTTON1_MASK &&
                                    e.getClickCount() == 2) {
                                 // The row under the pointer is passed through
                                 // convertRowIndexToModel before indexing allnodes, which holds
                                 // the rows in the order given to the model.
                                 int row = table.convertRowIndexToModel(table.rowAtPoint(e.getPoint()));
                                 ProfileNode pn = (ProfileNode)allnodes.get(row);
                                 // A line number of -1 makes maybeDoMouse offer actions for the
                                 // node as a whole.
                                 maybeDoMouse(e, pn, -1);
                              }
                           }
                           public void mousePressed(MouseEvent e) {
                              // Popup triggers are checked on press and on release because
                              // platforms differ on which of the two events carries them.
                              if (e.isPopupTrigger()) {
                                 int row = table.convertRowIndexToModel(table.rowAtPoint(e.getPoint()));
                                 ProfileNode pn = (ProfileNode)allnodes.get(row);
                                 maybeDoMouse(e, pn, -1);
                              }
                           }
                           public void mouseReleased(MouseEvent e) {
                              if (e.isPopupTrigger()) {
                                 int row = table.convertRowIndexToModel(table.rowAtPoint(e.getPoint()));
                                 ProfileNode pn = (ProfileNode)allnodes.get(row);
                                 maybeDoMouse(e, pn, -1);
                              }
                           }
                        });
                     table.setBackground(Color.white);
                     // The time and ms per call columns are Double typed and so are drawn by
                     // MSRenderer.
                     table.setDefaultRenderer(Double.class, new MSRenderer());
                     // With auto resize off, the preferred widths from the settings hold as given
                     // and a horizontal scroll bar appears when they exceed the view.
                     table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                     // Kept so saveColumnWidths can read the profile table's widths.
                     m_table = table;
                     m_proflist = new JScrollPane(table,
                                              JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                              JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                     m_proflist.getViewport().setBackground(Color.white);
                     TableColumn col;
                     col = table.getColumnModel().getColumn(0);
                     // Arguments are settings group 0, column index and the default width.
                     col.setPreferredWidth(
                        EngineProfilerSettings.getColumnWidth(0, 0, 300));
                     col = table.getColumnModel().getColumn(1);
                     col.setPreferredWidth(
                        EngineProfilerSettings.getColumnWidth(0, 1, 150));
                     col = table.getColumnModel().getColumn(2);
                     col.setPreferredWidth(
                        EngineProfilerSettings.getColumnWidth(0, 2, 50));
                     col = table.getColumnModel().getColumn(3);
                     col.setPreferredWidth(
                        EngineProfilerSettings.getColumnWidth(0, 3, 70));
                     col = table.getColumnModel().getColumn(4);
                     col.setPreferredWidth(
                        EngineProfilerSettings.getColumnWidth(0, 4, 70));
                  }
                  jps = m_proflist;
               }
               else if (o.toString().equals(MODULES)) {
                  // Each category table is built on its first selection and then reused.
                  if (m_modules == null)
                     m_modules = makeNodeTable(instance.getModules());
                  jps = m_modules;
               }
               else if (o.toString().equals(UFUNCTIONS)) {
                  if (m_ufuncs == null)
                     m_ufuncs = makeNodeTable(instance.getUserFunctions());
                  jps = m_ufuncs;
               }
               else if (o.toString().equals(OTHERS)) {
                  if (m_others == null)
                     m_others = makeNodeTable(instance.getOtherNodes());
                  jps = m_others;
               }
               else if (o.toString().equals(FUNCTIONS)) {
                  if (m_funcs == null) {
                     Vector fns = new Vector();
                     fns.addAll(instance.getFunctions());
                     fns.addAll(instance.getExtFunctions());
                     m_funcs = makeNodeTable(fns);
                  }
                  jps = m_funcs;
               }
               else System.out.println("Selected node " + o.toString());
               if (jps != null) {
                  // The profile table keeps its own group 0 widths; only category tables take
                  // m_nodecols, and m_jsp marks the one whose widths to read back on the next
                  // switch.
                  if (jps != m_proflist) {
                     JTable t = (JTable)jps.getViewport().getComponent(0);
                     TableColumn col;
                     for (int i = 0; i < 3; ++i) {
                        col = t.getColumnModel().getColumn(i);
                        col.setPreferredWidth(m_nodecols[i]);
                     }
                     m_jsp = jps;
                  }
                  // Find the position of the left divider and then reset
                  // the jsplitpane with the new component and set the divider
                  // location back again
                  int pos = ProfileTreeView.this.getDividerLocation();
                  ProfileTreeView.this.setRightComponent(jps);
                  ProfileTreeView.this.setDividerLocation(pos);
               }
            }
            private JScrollPane makeNodeTable(Vector v) {
               final Vector vv = v;
               // m_nodecols is created with the first category table, from group 2 with defaults
               // 400, 60 and 75, and is then shared by all of them.
               if (m_nodecols == null) {
                  m_nodecols = new int[3];
                  m_nodecols[0] =
                     EngineProfilerSettings.getColumnWidth(2, 0, 400);
                  m_nodecols[1] =
                     EngineProfilerSettings.getColumnWidth(2, 1, 60);
                  m_nodecols[2] =
                     EngineProfilerSettings.getColumnWidth(2, 2, 75);
               }
               TableSorter sorter;
               sorter = new TableSorter(new NodeTableModel(v));
               final JTable table = new JTable(sorter);
               sorter.setTableHeader(table.getTableHeader());
               table.addMouseListener(
                  new MouseAdapter() {
                     public void mouseClicked(MouseEvent e) {
                        if (e.getModifiers() ==
                              InputEvent.BUTTON1_MASK &&
                              e.getClickCount() == 2) {
                           // Same row handling as the profile table, indexing vv, the list this
                           // table was built from.
                           int row = table.convertRowIndexToModel(table.rowAtPoint(e.getPoint()));
                           ProfileNode pn = (ProfileNode)vv.get(row);
                           maybeDoMouse(e, pn, -1);
                        }
                     }
                     public void mousePressed(MouseEvent e) {
                        if (e.isPopupTrigger()) {
                           int row = table.convertRowIndexToModel(table.rowAtPoint(e.getPoint()));
                           ProfileNode pn = (ProfileNode)vv.get(row);
                           maybeDoMouse(e, pn, -1);
                        }
                     }
                     public void mouseReleased(MouseEvent e) {
                        if (e.isPopupTrigger()) {
                           int row = table.convertRowIndexToModel(table.rowAtPoint(e.getPoint()));
                           ProfileNode pn = (ProfileNode)vv.get(row);
                           maybeDoMouse(e, pn, -1);
                        }
                     }
                  });
               table.setBackground(Color.white);
               table.setDefaultRenderer(Double.class, new MSRenderer());
               table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                  
               // Unlike the profile table, this pane uses the default scroll bar policies.
               JScrollPane jps = new JScrollPane(table);
               jps.getViewport().setBackground(Color.white);
               return jps;
            }
            // Cached tables from previous selections
            private JScrollPane       m_modules     = null;
            private JScrollPane       m_ufuncs      = null;
            private JScrollPane       m_funcs       = null;
            private JScrollPane       m_proflist    = null;
            private JScrollPane       m_others      = null;
         });
      m_tree.setShowsRootHandles(true);
      JScrollPane jsp = new JScrollPane(m_tree);
      // Select the first entry
      m_tree.setSelectionRow(0);
      return jsp;
   }
   private JPopupMenu addPopup(JPopupMenu pop, ActionListener al,
                               String name) {
      // The menu is created on the first item, so maybeDoMouse gets null when nothing was offered
      // and then shows no popup.
      if (pop == null) pop = new JPopupMenu();
      JMenuItem popi = new JMenuItem(name);
      if (al != null) popi.addActionListener(al);
      pop.add(popi);
      return pop;
   }
   /**
    * With linenum -1, pn is a table row's node; otherwise pn is the module or user function shown
    * in the code table and linenum a code row. The first action added with al is the default: a
    * popup trigger shows the whole menu, anything else (a double click) runs that default
    * directly.
    */
   private void maybeDoMouse(MouseEvent e, ProfileNode pn, int linenum) {
      // Firstly see if we have a graph for this node
      JPopupMenu pop = null;
      // The default action is the first one offered
      ActionListener al = null;
      if (linenum != -1) {
         // A particular line has been specified
         ModuleNode mod = null;
         UserFunctionNode fn = null;
         // A user function's code lives in its module, so the module is taken from the function.
         if (pn.getType() == ProfileNode.USERFUNCTION) {
            // User function
            fn = (UserFunctionNode)pn;
            mod = fn.getModule();
         }
         else if (pn.getType() == ProfileNode.MODULE) {
            mod = (ModuleNode)pn;
         }
         // In a module's listing, a row that defines a function gets that function's actions; fn
         // is null here when pn is a module.
         if (mod != null && fn == null && mod.isFunctionDef(linenum)) {
            // A function definition line
            String fname = mod.getFunctionName(linenum);
            fn = (UserFunctionNode)m_instance.getFunctionNode(fname);
         }
         // Either pn is a user function or the row defined one; in both cases one show graph entry
         // is offered for that function.
         if (fn != null) {
            // The current node is a user function and it
            // is this selected function ...
            ActionListener a = new RunListenerAction(fn);
            Object[] args = new Object[] {fn.getName()};
            pop = addPopup(pop, a,
                           MessageFormat.format(
                              ProfileRC.getResString("msg.show.graph.for"), args));
            if (al == null) al = a;
         }
         else {
            // ... or not
            if (mod.getGraphs() != null) {
               ActionListener a = new RunListenerAction(mod);
               Object[] args = new Object[] {mod.getName()};
               pop = addPopup(pop, a,
                              MessageFormat.format(
                                 ProfileRC.getResString("msg.show.graph.for"), args));
               if (al == null) al = a;
            }
            // Add any user functions called from this line
            LineNumber ln = new LineNumber(mod, linenum);
            GraphNode[] gca = m_instance.getChildGraphs(ln);
            HashSet used = new HashSet();
            // The used set keeps one set of entries per owner, so a node called several times from
            // one line is listed once.
            for (int i = 0; i < gca.length; ++i) {
               ProfileNode par = gca[i].getOwner();
               if (used.contains(par)) continue;
               used.add(par);
               // User functions also get a show code entry placed before their show graph entry.
               if (par.getType() == ProfileNode.USERFUNCTION) {
                  UserFunctionNode ufn = (UserFunctionNode)par;
                  ModuleNode umod = ufn.getModule();
                  // Tell it to show the code of this function
                  int fline = umod.getFunctionLine(ufn.getName());
                  ShowCodeAction code = new ShowCodeAction(umod, fline);
                  Object[] args = new Object[] {ufn.getName()};
                  pop = addPopup(pop, code,
                              MessageFormat.format(
                                 ProfileRC.getResString("msg.show.code.for"), args));
               }
               RunListenerAction run = new RunListenerAction(par);
               Object[] args = new Object[] {par.getName()};
               pop = addPopup(pop, run,
                              MessageFormat.format(
                                 ProfileRC.getResString("msg.show.graph.for"), args));
            }
         }
      }
      else {
         // We have the top level node
         if (pn.getGraphs() != null) {
            ActionListener a = new RunListenerAction(pn);
            Object[] args = new Object[] {pn.getName()};
            pop = addPopup(pop, a,
                           MessageFormat.format(
                              ProfileRC.getResString("msg.show.graph.for"), args));
            if (al == null) al = a;
         }
         // If the current node is a function then allow the code
         // to be shown
         if (pn.getType() == ProfileNode.USERFUNCTION) {
            UserFunctionNode ufn = (UserFunctionNode)pn;
            ModuleNode mod = ufn.getModule();
            int fline = mod.getFunctionLine(ufn.getName());
            ActionListener a = new ShowCodeAction(mod, fline);
            Object[] args = new Object[] {pn.getName()};
            pop = addPopup(pop, a,
                           MessageFormat.format(
                              ProfileRC.getResString("msg.show.code.for"), args));
            if (al == null) al = a;
         }
      }
      // A non-popup event runs the default with a null event; both action classes here ignore the
      // event.
      if (e.isPopupTrigger()) {
         if (pop != null) pop.show(e.getComponent(), e.getX(), e.getY());
      }
      else if (al != null) al.actionPerformed(null);
   }
   /**
    * Jumps to a line of a module's code through the tree, so the tree selection follows the code
    * shown.
    */
   private class ShowCodeAction implements ActionListener {
      private ModuleNode   m_module;
      private int          m_line;
      /**
       * The line is a model row of the module's code table.
       */
      ShowCodeAction(ModuleNode mod, int line) {
         m_module = mod;
         m_line = line;
      }
      public void actionPerformed(ActionEvent e) {
         // The selectNode method will display the correct line
         selectNode(m_module, m_line);
      }
   }
   /**
    * Sets the node shown, fills the shared code table with its module and scrolls to the start
    * line, or to m_selline when that is positive.
    */
   private void showNode(ProfileNode pn) {
      m_curnode = pn;
      ModuleNode mn = null;
      UserFunctionNode ufn = null;
      int    line = 0;
      // A module is shown from its top. A user function is shown at its start line
      // in its module. Any other type leaves the right pane unchanged.
      if (pn.getType() == ProfileNode.MODULE) {
         mn = (ModuleNode)pn;
      }
      else if (pn.getType() == ProfileNode.USERFUNCTION) {
         ufn = (UserFunctionNode)pn;
         mn = ufn.getModule();
         line = mn.getFunctionLine(ufn.getName());
      }
      else return;
      // Make a code table if it doesn't exist
      if (m_codetab == null) {
         // The code table and its listener are created once; later calls only switch its module
         // with setModule.
         m_codetab = new CodeTable(mn);
         m_codepane = new JScrollPane(m_codetab,
                                      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         m_codepane.getViewport().setBackground(Color.white);
         m_codetab.addMouseListener(
            new MouseAdapter() {
               public void mouseClicked(MouseEvent e) {
                  if (e.getModifiers() ==
                        InputEvent.BUTTON1_MASK &&
                        e.getClickCount() == 2) {
                     handleMouse(e);
                  }
               }
               public void mousePressed(MouseEvent e) {
                  if (e.isPopupTrigger()) {
                     handleMouse(e);
                  }
               }
               public void mouseReleased(MouseEvent e) {
                  if (e.isPopupTrigger()) {
                     handleMouse(e);
                  }
               }
               private void handleMouse(MouseEvent e) {
                  ModuleNode mnode = null;
                  // m_curnode is the node last shown, so a user function's rows are looked up in
                  // its module.
                  if (m_curnode.getType() == ProfileNode.USERFUNCTION)
                     mnode = ((UserFunctionNode)m_curnode).getModule();
                  else
                     mnode = (ModuleNode)m_curnode;
                  // The model row under the pointer is passed to maybeDoMouse as the line number.
                  int row = m_codetab.convertRowIndexToModel(m_codetab.rowAtPoint(e.getPoint()));
                  maybeDoMouse(e, mnode, row);
               }
            });
      }
      else
         m_codetab.setModule(mn);
      // Scroll so that the selected line is at the top,
      // as far as the line count allows
      // Get the size of the rectangle
      JViewport jvp = m_codepane.getViewport();
      Dimension d = jvp.getExtentSize();
      // Whole rows that fit in the viewport: a 400 pixel high view with 16 pixel rows gives 25.
      int visrows = (int)d.getHeight()/m_codetab.getRowHeight();
      int rc = mn.getLineCount();
      // A positive m_selline is a line asked for by selectNode and replaces the function's start
      // line; 0 and the -1 left by an earlier showNode mean none.
      if (m_selline > 0) line = m_selline;
      // The line is a model row; once the table is sorted it stands in another view row.
      if (line >= 0 && line < rc) line = m_codetab.convertRowIndexToView(line);
      // Keeps the last page full: with 100 lines and 25 visible rows the top row is at most 75;
      // with fewer lines than visible rows the result is negative and the next step makes it 0.
      if (line > rc - visrows) line = rc - visrows;
      if (line < 0) line = 0;
      // Pixel offset of the target view row, e.g. line 75 with 16 pixel rows gives y = 1200.
      int y = line*m_codetab.getRowHeight();
      jvp.setViewPosition(new Point(0, y));
      // Find the position of the left divider and then reset
      // the jsplitpane with the new component and set the divider
      // location back again
      int pos = ProfileTreeView.this.getDividerLocation();
      ProfileTreeView.this.setRightComponent(m_codepane);
      ProfileTreeView.this.setDividerLocation(pos);
      // Reset the selected line
      m_selline = -1;
   }
   /**
    * Five columns for the combined profile table: name, type, calls, total time and time per call.
    */
   private class ProfileTableModel extends AbstractTableModel {
      final String[] columnNames = new String[] {
         ProfileRC.getResString("table.colname.name"),
         ProfileRC.getResString("table.colname.type"),
         ProfileRC.getResString("table.colname.calls"),
         ProfileRC.getResString("table.colname.time"),
         ProfileRC.getResString("table.colname.ms.call")
      };
      private Vector       m_nodes;
         
      ProfileTableModel(Vector v) {
         m_nodes = v;
      }
      public int getColumnCount() {
         return columnNames.length;
      }
      public int getRowCount() {
         return m_nodes.size();
      }
      public String getColumnName(int col) {
         return columnNames[col];
      }
      /**
       * Integer and Double classes let the table treat these columns as numbers and pick
       * MSRenderer for the Double ones.
       */
      public Class getColumnClass(int col) {
         if (col == 2) return Integer.class;
         if (col == 3 || col == 4) return Double.class;
         return String.class;
      }
      /**
       * Each row is the node at that index of the list given to the constructor; values are read
       * fresh on every call.
       */
      public Object getValueAt(int row, int col) {
         ProfileNode pn = (ProfileNode)m_nodes.get(row);
         switch (col) {
            case 0:
               return pn.getName();
            case 1:
               return pn.getTypeName();
            case 2:
               return new Integer(pn.getTotalCount().getHits());
            case 3:
               return new Double(pn.getTotalCount().getTime());
            // Total time divided by hit count; a node never hit shows 0 rather than dividing by
            // zero.
            case 4:
               // Avoid divide by zero
               if (pn.getTotalCount().getHits() == 0)
                  return new Double(0);
               else
                  return new Double(pn.getTotalCount().getTime()/
                                    pn.getTotalCount().getHits());
         }
         return null;
      }
   }
   /**
    * Three columns for the category tables: name, iterations (hit count) and total time.
    */
   private class NodeTableModel extends AbstractTableModel {
      final String[] columnNames = new String[] {
         ProfileRC.getResString("table.colname.name"),
         ProfileRC.getResString("table.colname.iterations"),
         ProfileRC.getResString("table.colname.time")
      };
      private Vector       m_nodes;
         
      NodeTableModel(Vector v) {
         m_nodes = v;
      }
      public int getColumnCount() {
         return columnNames.length;
      }
      public int getRowCount() {
         return m_nodes.size();
      }
      public String getColumnName(int col) {
         return columnNames[col];
      }
      public Class getColumnClass(int col) {
         if (col == 1) return Integer.class;
         if (col == 2) return Double.class;
         return String.class;
      }
      public Object getValueAt(int row, int col) {
         ProfileNode pn = (ProfileNode)m_nodes.get(row);
         switch (col) {
            case 0:
               return pn.getName();
            case 1:
               return new Integer(pn.getTotalCount().getHits());
            case 2:
               return new Double(pn.getTotalCount().getTime());
         }
         return null;
      }
   }
   /**
    * This is the interface for the Vector m_listeners
    */
   public void addProfileListener(DJProfileListener listener) {
      // Listeners are kept in a Vector and called in the order they were added.
      m_listeners.add(listener);
   }
   public void removeProfileListener(DJProfileListener listener) {
      m_listeners.remove(listener);
   }
   /**
    * Run the listeners
    */
   private void runListeners(ProfileNode pn) {
      // Each listener's showGraph gets the same node.
      for (int i = 0; i < m_listeners.size(); ++i) {
         ((DJProfileListener)m_listeners.get(i)).showGraph(pn);
      }
   }
   /**
    * The class which runs the listeners
    */
   private class RunListenerAction implements ActionListener {
      private ProfileNode     m_pn;
         
      RunListenerAction(ProfileNode pn) {
         m_pn = pn;
      }
      public void actionPerformed(ActionEvent e) {
         runListeners(m_pn);
      }
   }
   // Instance created for this run
   private ProfileInstance          m_instance = null;
   private HashMap                  m_codelines = null;
   // The currently selected line
   // This is usually only set on selection of a line in the codetable
   private int                      m_selline = 0;
   /**
    * Scroll pane around m_codetab; created with it in the first showNode and reused as the right
    * component.
    */
   private JScrollPane              m_codepane = null;
   private CodeTable                m_codetab = null;
   private JTree                    m_tree = null;
   /**
    * Maps each module and user function to its TreePath in m_tree.
    */
   private HashMap                  m_nodemap = null;
   /**
    * Node last shown in the code table; null while a category is selected.
    */
   private ProfileNode              m_curnode = null;
   private Vector                   m_listeners = new Vector();
   private JTable                   m_table = null;
   /**
    * Widths of the three category table columns, shared by all category tables and saved as
    * settings group 2.
    */
   private int[]                    m_nodecols = null;
   /**
    * Category table currently on the right, whose widths are copied to m_nodecols on the next
    * switch; null otherwise.
    */
   private JScrollPane              m_jsp = null;
}
