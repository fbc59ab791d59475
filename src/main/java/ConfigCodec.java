/*
 * packs three Strings into one byte array and reads any one back; pack writes each field with
 * writeUTF in turn, and field skips the fields before the wanted one with readUTF, so field
 * indices follow the order encode passes them
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// ...............................THE "Config" RECORD: COWS, MACHINES, SOUND...........................
public final class ConfigCodec {

	static final byte[] encode(String cows, String machines, String sound) throws IOException {
		return pack(new String[] {cows, machines, sound});
	}

	static final String readCows(byte[] data) throws IOException {
		return field(data, 0);
	}

	static final String readMachines(byte[] data) throws IOException {
		return field(data, 1);
	}

	static final String readSound(byte[] data) throws IOException {
		return field(data, 2);
	}

	// a record holds its Strings one after the other, each as writeUTF writes it
	static final byte[] pack(String[] fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < fields.length; i++) {
			out.writeUTF(fields[i]);
		}
		return bytes.toByteArray();
	}

	static final String field(byte[] data, int index) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// for index 2 it skips cows and machines and then reads sound; an index past the last
		// field makes readUTF hit the end of the data and throw an EOFException
		for (int i = 0; i < index; i++) {
			in.readUTF();
		}
		return in.readUTF();
	}
}
