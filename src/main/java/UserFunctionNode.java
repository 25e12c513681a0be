import java.io.DataInputStream;
import java.io.IOException;

/**
 * The user function node describes a node in the profile call tree
 * which is a user defined function
 */
class UserFunctionNode extends ProfileNode {
   /**
    * ctor
    */
   public UserFunctionNode(DataInputStream input) throws IOException {
      // USERFUNCTION is the type ProfileTreeView tests before casting to UserFunctionNode. The
      // module number is read after the base constructor, so it follows the base fields in the
      // stream.
      super(ProfileNode.USERFUNCTION, input);
      // We don't know the module at the moment, only the module
      // number.  We'll do a function link later in the program
      m_modnum = input.readShort();
   }
   /**
    * This will be needed for connecting with the module later
    */
   public int getModuleNumber() {
      return m_modnum;
   }
   /**
    * Used to add this function node to a module
    */
   public void setModule(ModuleNode n) {
      m_module = n;
      // Also registers this function with the module.
      n.setFunctionInfo(this);
   }
   /**
    * Return the module which contains this function
    */
   public ModuleNode getModule() {
      // Null until setModule is called.
      return m_module;
   }
   /**
    * This node is a user defined function
    */
   public String getTypeName() {
      return ProfileRC.getResString("type.user.defined.function");
   }

   private int          m_modnum;
   private ModuleNode   m_module = null;
}
