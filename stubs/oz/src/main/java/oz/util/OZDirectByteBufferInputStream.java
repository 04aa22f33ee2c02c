/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): reads an exported
 * document from the direct buffer the engine filled.
 */
package oz.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class OZDirectByteBufferInputStream extends InputStream {

	private final ByteBuffer m_buffer;

	public OZDirectByteBufferInputStream(ByteBuffer buffer, int offset, int length) {
		ByteBuffer view = buffer.duplicate();
		view.position(offset);
		view.limit(offset + length);
		m_buffer = view.slice();
	}

	@Override
	public int read() {
		return m_buffer.hasRemaining() ? (m_buffer.get() & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (!m_buffer.hasRemaining()) {
			return -1;
		}
		int n = Math.min(len, m_buffer.remaining());
		m_buffer.get(b, off, n);
		return n;
	}

	@Override
	public int available() {
		return m_buffer.remaining();
	}
}
