import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents a single function within an instance of profiling data.
 */
class FunctionNode extends ProfileNode {
	/**
	 * The superclass takes the type code first, then the stream.
	 */
	public FunctionNode(DataInputStream dis, int t) throws IOException {
		super(t, dis);
	}

	/**
	 * Maps type codes EXTFUNCTION to PROCESS to localized names. Every other code, including
	 * MODULE and USERFUNCTION, is reported as unknown.
	 */
	public String getTypeName() {
		switch (m_type) {
		case ProfileNode.EXTFUNCTION:
			return ProfileRC.getResString("type.external.function");
		case ProfileNode.FUNCTION:
			return ProfileRC.getResString("type.function");
		case ProfileNode.EVENT:
			return ProfileRC.getResString("type.event");
		case ProfileNode.EVENTACTION:
			return ProfileRC.getResString("type.eventaction");
		case ProfileNode.PROPREF:
			return ProfileRC.getResString("type.property.method");
		case ProfileNode.PROPSET:
			return ProfileRC.getResString("type.propertyset");
		case ProfileNode.JAVAMETHOD:
			return ProfileRC.getResString("type.java.method");
		case ProfileNode.JAVACONSTRUCTOR:
			return ProfileRC.getResString("type.java.constructor");
		case ProfileNode.OLEPROPERTY:
			return ProfileRC.getResString("type.com.property");
		case ProfileNode.CONVERSION:
			return ProfileRC.getResString("type.transformation");
		case ProfileNode.PROCSTEP:
			return ProfileRC.getResString("type.process.step");
		case ProfileNode.PROCESS:
			return ProfileRC.getResString("type.process");
		default:
			return ProfileRC.getResString("type.unknown.node.type");
		}
	}
}
