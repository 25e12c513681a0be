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
	 * Maps type codes 2 to 13 to localized names. Every other code, including 0 and 1, is reported
	 * as unknown.
	 */
	public String getTypeName() {
		switch (m_type) {
		case 2:
			return ProfileRC.getResString("type.external.function");
		case 3:
			return ProfileRC.getResString("type.function");
		case 4:
			return ProfileRC.getResString("type.event");
		case 5:
			return ProfileRC.getResString("type.eventaction");
		case 6:
			return ProfileRC.getResString("type.property.method");
		case 7:
			return ProfileRC.getResString("type.propertyset");
		case 8:
			return ProfileRC.getResString("type.java.method");
		case 9:
			return ProfileRC.getResString("type.java.constructor");
		case 10:
			return ProfileRC.getResString("type.com.property");
		case 11:
			return ProfileRC.getResString("type.transformation");
		case 12:
			return ProfileRC.getResString("type.process.step");
		case 13:
			return ProfileRC.getResString("type.process");
		default:
			return ProfileRC.getResString("type.unknown.node.type");
		}
	}
}
