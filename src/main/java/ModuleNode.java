import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 *
 * <code>ModuleNode</code> overrides a ProfileNode.  This inheritance is because a module is a type of
 * ProfileNode, but there is much more information kept in a Module than would be kept in a Profile.
 *
 * @see ProfileNode
 */
class ModuleNode extends ProfileNode {

    public ModuleNode( DataInputStream in ) throws IOException {
        super(ProfileNode.MODULE, in);

        // The whole source arrives as one readUTF string, which DataInput limits to 65535 encoded
        // bytes.
        String allLines = in.readUTF();
        Vector codeLines = new Vector();
        // "\r\n" is tried first so a CRLF pair is not split at its CR, which would leave a stray
        // LF. One ending is chosen for the whole text, and the text is split only at that ending.
        String delim = "\r\n";

        // Split up allCode into individual lines.

        // Try each end-of-line sequence in turn.
        if (allLines.indexOf(delim) == -1 ) {
            delim = "\r";
            if (allLines.indexOf (delim) == -1) {
                delim = "\n";
                if (allLines.indexOf (delim) == -1) {
                    // On the off-chance that there is no end-of-line character.
                    delim = null;
                    // Text with no line ending, including an empty string, becomes a single line.
                    codeLines.add(new LineInfo(allLines));
                }
            }
        }

        if (delim != null) {
            int beginline = 0;
            // A trailing line ending adds no empty last line, while consecutive endings do give
            // empty lines. Lines are indexed from 0.
            while (beginline < allLines.length()) {
                int endline = allLines.indexOf(delim, beginline);
                if (endline == -1) {
                    codeLines.add(new LineInfo(allLines.substring(beginline)));
                    beginline = allLines.length();
                }
                else {
                    codeLines.add(new LineInfo(allLines.substring(beginline, endline)));
                    beginline = endline+delim.length();
                }
            }
        }

        m_proglines = new LineInfo[codeLines.size()];
        m_proglines = (LineInfo[])codeLines.toArray(m_proglines);

        // go through line-by-line and see if it starts with the word "function " or "include ".
        for (int i = 0; i < m_proglines.length; i++) {

            // if this code line is a function
            String testline = m_proglines[i].getCode().trim();

            // The command is the first word, split at its first space or tab. "function" and
            // "include" match in any case and need something after them.
            int dex = testline.indexOf(' ');
            int tdx = testline.indexOf('\t');
            if (dex == -1 || (tdx != -1 && tdx < dex)) {
                dex = tdx;
            }
            String  cmd = testline;
            if (dex != -1) {
                cmd = testline.substring(0, dex);
            }

            if (cmd.equalsIgnoreCase("function")  && dex != -1) {
                // Set the start of the function def.
                String funcname = testline.substring(dex+1).trim();

                int fdx = funcname.indexOf(' ');
                int ftdx = funcname.indexOf('\t');
                if (fdx == -1 || (ftdx != -1 && ftdx < fdx)) {
                    fdx = ftdx;
                }

                // The name ends at the first '(' or at whitespace, whichever comes first:
                // "function foo(a)" gives foo and "FUNCTION bar (x)" gives bar.
                int odx = funcname.indexOf('(');
                if (fdx > 0 && (odx == -1 || fdx < odx)) {
                    odx = fdx;
                }
                if (odx == -1) {
                    odx = funcname.length();
                }

                funcname = funcname.substring(0, odx);
                if (m_funcmap == null) {
                    m_funcmap = new HashMap();
                }
                // A repeated name keeps the line of its last definition; the map exists only once
                // some function is found.
                m_funcmap.put(funcname, new Integer(i));
                m_proglines[i].setFunction(funcname);
            }
            else if (cmd.equalsIgnoreCase("include") && (dex != -1) ) {
                m_proglines[i].setIsInclude(true);
            }
        }
    }

    public String getTypeName() {
        return ProfileRC.getResString("type.module");
    }

    public int getLineCount() {
        return m_proglines.length;
    }

    public String getProgramCode(int line) {
        return m_proglines[line].getCode();
    }

    public ProfileCount getLineInfo(int line) {
        return m_proglines[line].getCounts();
    }

    public boolean isFunctionDef(int line) {
        return m_proglines[line].getIsFunction();
    }

    public String getFunctionName(int line) {
        return m_proglines[line].getFunction();
    }

    /**
     * An unknown name returns 0, the same as the first line.
     */
    public int getFunctionLine(String funcname) {
        int retval = 0;
        if (m_funcmap != null && m_funcmap.containsKey(funcname)) {
            retval = ((Integer)m_funcmap.get(funcname)).intValue();
        }
        return retval;
    }

    public boolean getIsInclude(int line) {
        return m_proglines[line].getIsInclude();
    }

    public void addLineInfo(int line, ProfileCount count) {
        // Counts are summed into a fresh ProfileCount, so the passed count is not changed;
        // out-of-range lines are reported on standard output and dropped.
        if (line >= 0 && line < m_proglines.length) {
            LineInfo cl = m_proglines[line];

            if (cl.getCounts() == null) {
                cl.setCounts(new ProfileCount());
            }

            cl.getCounts().add(count);
        }
        else {
            System.out.println("Invalid line " + line + " in node '" + getName() +"'");
        }
    }

    public void setLineInfo(int line, ProfileCount count) {
        // Unlike addLineInfo, this stores the given count object itself and does no range check.
        m_proglines[line].setCounts(count);
    }

    public void setFunctionInfo(UserFunctionNode un) {
        // Functions with no matching definition line are ignored.
        if (m_funcmap != null) {
            Integer linedex = (Integer)m_funcmap.get(un.getName());
            if (linedex != null) {
                setLineInfo(linedex.intValue(), un.getTotalCount());
            }
        }
    }

    /*
     * Internal class holding one line of code and its counts.
     */
    private class LineInfo {

        LineInfo(String data) {
            m_code = data;
        }

        public String getCode() { return m_code; }

        public ProfileCount getCounts() { return m_pcount; }
        public void setCounts(ProfileCount count) { m_pcount = count; }

        public void setFunction(String name) { m_funcname = name; }
        public boolean getIsFunction() { return (m_funcname != null); }
        public String getFunction() { return m_funcname; }

        public void setIsInclude(boolean isInclude) { m_isinclude = isInclude; }
        public boolean getIsInclude() { return (m_isinclude); }

        private ProfileCount m_pcount = null;
        private String m_code = null;
        private String m_funcname = null;
        private boolean m_isinclude = false;
    }

    private LineInfo[] m_proglines = null;
    HashMap m_funcmap = null;

}
