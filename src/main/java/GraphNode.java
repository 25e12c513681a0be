import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * This class is used to implement the call graph for a single function.
 */
class GraphNode {
	public GraphNode(DataInputStream dis) throws IOException {
		m_tcount = new ProfileCount(dis);
	}

	/**
	 * Builds a new ProfileCount from pc instead of keeping pc itself.
	 */
	public GraphNode(ProfileCount pc) {
		m_tcount = new ProfileCount(pc);
	}

	public void setOwner(ProfileNode owner) {
		m_owner = owner;
	}

	public ProfileNode getOwner() {
		return m_owner;
	}

	public void setParent(GraphNode parent) {
		m_parent = parent;
	}

	public GraphNode getParent() {
		return m_parent;
	}

	/**
	 * A child is recorded together with the call-site line. The same node may be added under
	 * several lines.
	 */
	public void addChild(GraphNode gn, LineNumber ln) {
		if (m_children == null) {
			m_children = new Vector();
		}
		m_children.add(new GraphChild(gn, ln));
	}

	/**
	 * A child matches only when its line is equal and its owner is the same ProfileNode instance.
	 */
	public GraphNode getChild(ProfileNode n, LineNumber ln) {
		if (m_children != null) {
			for (int i = 0; i < m_children.size(); i++) {
				GraphChild gc = (GraphChild) m_children.get(i);
				if (gc.getLine().equals(ln)
						&& gc.getNode().getOwner() == n) {
					return gc.getNode();
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty array when nothing matches.
	 */
	public GraphNode[] getChildren(LineNumber line) {
		Vector v = new Vector();

		if (m_children != null) {
			for (int i = 0; i < m_children.size(); i++) {
				GraphChild gc = (GraphChild) m_children.get(i);
				if (gc.getLine().equals(line)) {
					v.add(gc.getNode());
				}
			}
		}
		return (GraphNode[]) v.toArray(new GraphNode[v.size()]);
	}

	/**
	 * Returns null, not an empty array, when no child was ever added.
	 */
	public GraphNode[] getChildren() {
		GraphNode[] children = null;

		if (m_children != null) {
			children = new GraphNode[m_children.size()];
			for (int i = 0; i < m_children.size(); i++) {
				children[i] = ((GraphChild) m_children.get(i)).getNode();
			}
		}
		return children;
	}

	/**
	 * The line's node must be a ModuleNode, because the line is also registered with its module
	 * there.
	 */
	public void addLine(LineNode n) {
		if (m_lines == null) {
			m_lines = new Vector();
		}
		m_lines.add(n);

		// add this line to the module info list
		LineNumber ln = n.getLine();
		ModuleNode mnx = (ModuleNode) ln.getNode();
		mnx.addLineInfo(ln.getLine(), n);
	}

	/**
	 * Returns the line of the first entry holding gn. m_children must not be null, so at least one
	 * child must have been added.
	 */
	public LineNumber getCallerLine(GraphNode gn) {
		for (int i = 0; i < m_children.size(); i++) {
			GraphChild gc = (GraphChild) m_children.get(i);
			if (gc.getNode() == gn) {
				return gc.getLine();
			}
		}
		return null;
	}

	private class GraphChild {
		private GraphNode m_gn;
		private LineNumber m_ln;

		GraphChild(GraphNode gn, LineNumber ln) {
			m_gn = gn;
			m_ln = ln;
		}

		public GraphNode getNode() {
			return m_gn;
		}

		public LineNumber getLine() {
			return m_ln;
		}
	}

	/**
	 * Return the total time spent at this node.
	 */
	public double getTotalTime() {
		return m_tcount.getTime();
	}

	/**
	 * Return the total counts for this node.
	 */
	public ProfileCount getProfileCount() {
		return m_tcount;
	}

	/**
	 * Return the time spent at this node, excluding the time of its children.
	 */
	public double getExclusiveTime() {
		double exc = m_tcount.getTime();
		if (m_children != null) {
			GraphNode[] children = getChildren();
			for (int i = 0; i < m_children.size(); i++) {
				GraphNode gn = ((GraphChild) m_children.get(i)).getNode();
				// A child added under several lines is one node, so its time is taken off once.
				if (Arrays.asList(children).indexOf(gn) == i) {
					exc -= gn.getTotalTime();
				}
			}
		}

		// Minimum value is 0.
		if (exc < 0.f) {
			exc = 0.f;
		}
		return exc;
	}

	/**
	 * m_owner must be set before this is called.
	 */
	public String toString() {
		return ProfileRC.getResString("msg.seg.text.graphnode")
				+ m_owner.getName();
	}

	// Total time and count for this node
	private ProfileCount m_tcount = null;

	// Lines recorded for this node.
	private Vector m_lines = null;

	ProfileNode m_owner = null;
	GraphNode m_parent = null;
	Vector m_children = null;
}
