package garmelix.net.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One message on the wire, both ways: id (short), sub (short), flag (boolean), payload length
 * (short), payload. The writers never throw: the payload is kept in memory until it is sent.
 */
public class Message {
	private final short id;
	private final short sub;
	private final boolean flag;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);
	/**
	 * Set only by read(), so the read methods need a message that came from read(); on one built
	 * to send, in is still null.
	 */
	private DataInputStream in;

	public Message(short id) {
		this(id, (short) 0, (short) 0, false);
	}

	/**
	 * @param size a hint of the payload size; it is never checked
	 */
	public Message(short id, short size, short sub) {
		this(id, size, sub, false);
	}

	public Message(short id, short size, short sub, boolean flag) {
		this.id = id;
		this.sub = sub;
		this.flag = flag;
	}

	public final void write(byte v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
		}
	}

	public final void write(short v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
		}
	}

	public final void write(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
		}
	}

	public final void write(String v) {
		try {
			// writeUTF throws for text over 65535 encoded bytes before writing any of it, so such
			// text is left out of the payload without notice.
			out.writeUTF(v);
		} catch (IOException e) {
		}
	}

	public final short getId() {
		return id;
	}

	public final byte readByte() throws IOException {
		return in.readByte();
	}

	public final short readShort() throws IOException {
		return in.readShort();
	}

	public final int readInt() throws IOException {
		return in.readInt();
	}

	public final String readString() throws IOException {
		return in.readUTF();
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		byte[] payload = bytes.toByteArray();
		stream.writeShort(id);
		stream.writeShort(sub);
		stream.writeBoolean(flag);
		// The reader takes the length as unsigned, so any length up to 65535 reads back as
		// written.
		stream.writeShort(payload.length);
		stream.write(payload);
		// Flushed here, so the message leaves whole and at once.
		stream.flush();
	}

	/**
	 * Reads one message from the stream; its payload is then read with the read methods.
	 */
	public static Message read(DataInputStream stream) throws IOException {
		// Java evaluates arguments left to right, so id, sub and flag are taken in wire order; the
		// size hint is not on the wire and goes in as 0.
		Message m = new Message(stream.readShort(), (short) 0, stream.readShort(), stream.readBoolean());
		byte[] payload = new byte[stream.readUnsignedShort()];
		stream.readFully(payload);
		// The payload gets a stream of its own, so reading past it throws EOFException instead of
		// eating into the next message.
		m.in = new DataInputStream(new ByteArrayInputStream(payload));
		return m;
	}
}
