/*
 * Connectors models one communication link whose LinkSettings decide, in connect3, which worker
 * opens it; mode 3 links instead join a static registry that find searches for an unclaimed entry
 * matching a device. A LinkHandler attached through setHandler does the actual I/O, and the link's
 * methods check ready and handler before forwarding to it. Incoming data arrives as pooled
 * PacketBuffers that enqueue appends to a bounded queue guarded by queueLock, which also wakes
 * threads waiting on connected. open2 sets ready only after the handler's onStart, while close2
 * and reset unlink, release the handler and clear the state.
 */
package com.DorteNex.cloud;

abstract class Connectors
{
	// Static registry of open link instances (intrusive singly linked list)
	private static Connectors head = null;
	private static final Object lock = new Object();
	
	// Next registry entry
	private Connectors next;

	/**
	 * Two passes over the registry: first an unclaimed link (no handler) whose vendor and product
	 * match, then, only if none and type is not -1, an unclaimed link whose subMode equals type.
	 * In both, a non-null info must start with the entry's nameFilter when one is set; for example
	 * filter "AB" accepts info "ABC" but not "XAB".
	 */
	static final Connectors find(short vendor, short product, byte type, String info)
	{
		for (Connectors l = head; l != null; l = l.next)
		{
			// A link already bound to a handler is skipped, so a claimed link is not handed out
			// again.
			if (l.handler != null) continue;
			LinkSettings c = l.settings;
			if (c == null || c.vendorId != vendor || c.productId != product) continue;
			if (info != null && c.nameFilter != null && !info.startsWith(c.nameFilter)) continue;
			return l;
		}
		// Entries built by the vendor/product constructor carry subMode -1; returning here keeps
		// them out of the sub-mode pass.
		if (type == -1) return null;
		for (Connectors l = head; l != null; l = l.next)
		{
			if (l.handler != null) continue;
			LinkSettings c = l.settings;
			if (c == null || c.subMode != type) continue;
			if (info != null && c.nameFilter != null && !info.startsWith(c.nameFilter)) continue;
			return l;
		}
		return null;
	}
	
	// Link state
	volatile boolean connected = false;
	private LinkHandler handler = null;
	volatile boolean ready = false;
	volatile boolean wakeRequested = false;
	volatile boolean waiting = false;

	// Link configuration
	LinkSettings settings;
	int timeoutMs;
	// Largest chunk the connector takes per frame; 0 sends unchunked
	int maxChunk = 0;

	// Packet queue
	PacketBuffer queueHead = null;
	/**
	 * Guards the packet queue and both wake flags, and is also the monitor that connected-state
	 * waiters are woken on.
	 */
	Object queueLock = new Object();

	Connectors session;
	
	// Activate link
	final void connect3() throws Exception
	{
		// Unlinks this entry and releases any previous handler first, so reconnecting starts clean
		// and a mode 3 link is never pushed onto the registry twice, which would make the list
		// loop.
		close2();
		switch (settings.mode)
		{
		case 0:
			AppState.mainController.sendCommand(this);
			return;
		case 1:
			AppState.uploader.connect(this);
			return;
		case 2:
			if (AppState.syncWorker != null)
			{
				AppState.syncWorker.connect2(this);
				return;
			}
			// Modes 2 and 4 drop through to the exception when their worker is absent, as does any
			// unlisted mode.
			break;
		case 4:
			if (AppState.reportWorker != null)
			{
				AppState.reportWorker.openDevice(this);
				return;
			}
			break;
		// Mode 3 only registers the link where find can match it, then resets the controller and
		// schedules a scan.
		case 3:
			synchronized (lock)
			{
				next = head;
				head = this;
			}
			AppState.mainController.resetController();
			AppState.timerTask.scheduleScan();
			return;
		}
		throw new Exception(AppState.getString2(R.string.e_cantconnect));
	}
	
	// Runtime link configuration
	static final class LinkSettings
	{
		byte mode = 0;
		byte subMode = 0;
		short vendorId = 0;
		short productId = 0;
		String nameFilter = null;
		int timeout = 0;
		int delay = 0;
		int interval = 0;
		byte protocol = 0;
		int offset = 0;
		int maxSize = 10;
		int count = 0;
		int limit = 0;
		// Connector serial acknowledgement wait: baseDelay ms plus charTime us per byte
		int baseDelay = 0;
		int charTime = 0;
		// Local UDP port; 0 lets the system pick one
		int localPort = 0;
		
		LinkSettings(byte mode, byte port, int rate)
		{
			this.mode = mode;
			this.subMode = port;
			this.interval = rate;
		}

		LinkSettings(byte mode, byte port)
		{
			this.mode = mode;
			this.subMode = port;
		}

		LinkSettings(short vendor, short product, String info)
		{
			this.mode = 3;
			// With subMode -1 these entries can match only in find's first pass, by vendor and
			// product.
			this.subMode = -1;
			this.vendorId = vendor;
			this.productId = product;
			this.nameFilter = info;
		}
	}

	final void clearQueue()
	{
		synchronized (queueLock)
		{
			// Resets both wake flags and returns every queued buffer to the pool.
			wakeRequested = waiting = false;
			for (PacketBuffer p; (p = queueHead) != null;)
			{
				queueHead = p.next;
				p.recycle();
			}
		}
	}
	
	// Halt ongoing communication
	final void stop()
	{
		ready = false;
		// The handler is read once into a local so a concurrent close2 clearing the field cannot
		// null it between the check and the call.
		final LinkHandler l = handler;
		if (l != null) l.connect2();
	}

	final void init2() throws Exception
	{
		final LinkHandler l = handler;
		if (l == null)
		{
			final LinkSettings c = settings;
			// Mode 3 links report a missing device; any other mode treats a missing handler as
			// unexpected.
			throw new Exception(c != null && c.mode == 3 ? AppState.getString2(R.string.e_nodevice) : AppState.getString2(R.string.e_unexpected));
		}
		if (connected) return;
		l.onOpen();
		// onOpen may already have signalled readiness through notifyReady; otherwise the link is
		// marked connected here.
		if (!connected) signalReady();
	}
	
	final void flush() throws Exception
	{
		final LinkHandler l = handler;
		if (l == null) throw new Exception(AppState.getString2(R.string.e_nodevice));
		l.onReady();
	}
	
	final void write(byte[] d, int len) throws Exception
	{
		if (!ready) throw new Exception(AppState.getString2(R.string.e_unexpected));
		final LinkHandler l = handler;
		if (l == null) throw new Exception(AppState.getString2(R.string.e_unexpected));
		l.onWrite(d, len);
	}
	
	final byte[] read() throws Exception
	{
		if (!ready) throw new Exception(AppState.getString2(R.string.e_unexpected));
		final LinkHandler l = handler;
		if (l == null) throw new Exception(AppState.getString2(R.string.e_unexpected));
		return l.onRead();
	}
	
	final byte[] query(String key) throws Exception
	{
		if (!ready) throw new Exception(AppState.getString2(R.string.e_unexpected));
		final LinkHandler l = handler;
		if (l == null) throw new Exception(AppState.getString2(R.string.e_unexpected));
		return l.onQuery(key);
	}

	void signalReady()
	{
		synchronized (queueLock)
		{
			final boolean f = connected;
			connected = true;
			// Waiters are woken only on the false-to-true change, so repeated calls are harmless.
			if (f) return;
			queueLock.notifyAll();
		}
	}
	
	// Inactivate active link
	void pauseIfReady()
	{
		if (ready) stop();
	}

	// Quit link driver
	void reset()
	{
		try
		{
			final LinkSettings c = settings;
			// Only mode 3 links have their handler reset and dropped here; other modes keep the
			// handler.
			if (c != null && c.mode == 3)
			{
				final LinkHandler l = handler;
				if (l != null)
				{
					l.onReset();
					handler = null;
				}
			}
		}
		catch (Exception e)
		{
			AppState.logError(e);
		}
		try
		{
			synchronized (queueLock)
			{
				final boolean f = connected;
				connected = false;
				ready = false;
				// Clears connected and ready together, waking waiters only if the link had been
				// connected.
				if (f) queueLock.notifyAll();
			}
			clearQueue();
		}
		catch (Exception e)
		{
			AppState.logError(e);
		}
	}
	
	/**
	 * Fixed 1024-byte buffer with separate read and write cursors; multi-byte values are
	 * little-endian and there is no bounds check, so callers must keep cursors within 1024 or the
	 * array access throws.
	 */
	static final class PacketBuffer
	{
		// Buffer storage
		byte[] data = new byte[1024];
		
		int readPos, writePos;
		int mark;
		// Status word of a connector status frame
		int status;
		int scratchLen;
		byte[] scratch;

		// Free-list machinery
		private static PacketBuffer pool = null;
		private static final Object poolLock = new Object();

		// Free-list link
		private PacketBuffer poolNext;
		
		private boolean pooled = false;
		
		// Queue link
		PacketBuffer next;
		
		static final PacketBuffer obtain()
		{
			PacketBuffer b;
			synchronized (poolLock)
			{
				b = pool;
				if (b != null)
				{
					pool = b.poolNext;
					b.pooled = false;
				}
				else b = new PacketBuffer();
			}
			// Only the cursors and mark are reset; old bytes, status and scratch remain from
			// earlier use.
			b.mark = b.writePos = b.readPos = 0;
			return b;
		}
		
		final synchronized void recycle()
		{
			synchronized (poolLock)
			{
				// The pooled flag makes a second recycle of the same buffer a no-op, so it cannot
				// enter the free list twice.
				if (pooled) return;
				poolNext = pool;
				pool = this;
				pooled = true;
			}
		}
		
		final byte readByte()
		{
			byte[] b = data;
			return b[readPos++];
		}

		final void readBytes(byte[] d)
		{
			byte[] b = data;
			for (int i = 0, l = d.length; i < l; i++) d[i] = b[readPos++];
		}

		final int readInt()
		{
			byte[] b = data;
			int p = readPos;
			// Lower bytes are masked to stop sign extension; the top byte's shift supplies the
			// sign, so bytes 01 00 00 80 read as 0x80000001, a negative int.
			int a = b[p++] & 0xFF;
			a |= ((b[p++] << 8) & 0xFF00);
			a |= ((b[p++] << 16) & 0xFF0000);
			a |= (b[p++] << 24);
			readPos = p;
			return a;
		}

		final short readShort()
		{
			byte[] b = data;
			int p = readPos;
			int a = b[p++] & 0xFF;
			a |= ((b[p++] << 8) & 0xFF00);
			readPos = p;
			return (short) a;
		}

		final void writeByte(int v)
		{
			data[writePos++] = (byte) v;
		}
		
		final void writeBytes(byte[] v)
		{
			for (int i = 0, l = v.length; i < l; i++) data[writePos++] = v[i];
		}
		
		final void writeBytesRange(byte[] v, int p, int l)
		{
			for (int i = 0; i < l; i++) data[writePos++] = v[p + i];
		}

		final void writeInt(int v)
		{
			byte[] b = data;
			int p = writePos;
			b[p++] = (byte) v;
			b[p++] = (byte) (v >> 8);
			b[p++] = (byte) (v >> 16);
			b[p++] = (byte) (v >> 24);
			writePos = p;
		}

		final void writeLong(long v)
		{
			byte[] b = data;
			int p = writePos;
			b[p++] = (byte) v;
			b[p++] = (byte) (v >> 8);
			b[p++] = (byte) (v >> 16);
			b[p++] = (byte) (v >> 24);
			b[p++] = (byte) (v >> 32);
			b[p++] = (byte) (v >> 40);
			b[p++] = (byte) (v >> 48);
			b[p++] = (byte) (v >> 56);
			writePos = p;
		}

		final void writeShort(int v)
		{
			byte[] b = data;
			int p = writePos;
			b[p++] = (byte) v;
			b[p++] = (byte) (v >> 8);
			writePos = p;
		}
		
		/**
		 * Writes exactly l bytes: at most l-1 string bytes then zero padding, so a zero always
		 * ends the field. "ABCDE" with l=4 gives "ABC" plus one zero; l=0 writes nothing.
		 */
		final void writeFixedString(String t, int l)
		{
			int i = 0;
			if (t != null && !t.isEmpty())
			{
				byte[] b = t.getBytes(AppState.charset);
				for (int j = 0, k = b.length; j < k; j++)
				{
					if (i >= l - 1) break;
					data[writePos++] = b[j];
					i++;
				}
			}
			for (; i < l; i++) data[writePos++] = 0;
		}
		
		final int remaining()
		{
			return writePos - readPos;
		}
	}

	static abstract class LinkHandler
	{
		Connectors link = null;
		
		abstract void onStart() throws Exception;
		
		void onOpen() throws Exception {}
		
		void onReady() throws Exception {}
	
		void onWrite(byte[] d, int len) throws Exception
		{
			throw new Exception(AppState.getString2(R.string.e_unexpected));
		}
	
		byte[] onRead() throws Exception
		{
			throw new Exception(AppState.getString2(R.string.e_unexpected));
		}
	
		byte[] onQuery(String key) throws Exception
		{
			throw new Exception(AppState.getString2(R.string.e_unexpected));
		}
	
		abstract void connect2();
	
		void notifyReady()
		{
			final Connectors l = link;
			if (l == null) return;
			if (!l.connected) l.signalReady();
		}

		void restart()
		{
			final Connectors l = link;
			if (l != null && l.connected) l.pauseIfReady();
			resetLink();
		}
		
		void resetLink()
		{
			final Connectors l = link;
			if (l != null && l.connected) l.reset();
		}
		
		abstract PacketBuffer exchange(PacketBuffer buf) throws Exception;
		
		/**
		 * Requires link to be set; the buffer goes to the owning link's queue.
		 */
		PacketBuffer forward(PacketBuffer buf)
		{
			return link.enqueue(buf);
		}
		
		void onCommand(byte c) throws Exception {}
		
		void onReset() {}
	}

	PacketBuffer enqueue(PacketBuffer buf)
	{
		if (!ready) return null;
		// A link whose input is read from another link (session, e.g. a printer driver's reply
		// queue) hands every buffer on to it.
		if (session != null) return session.enqueue(buf);
		// A null buffer only arms a pending wake for a waiting reader.
		if (buf == null)
		{
			notifyPending();
			return null;
		}
		synchronized (queueLock)
		{
			// Buffers are dropped back to the pool unless a reader has requested a wake, and empty
			// buffers are always dropped.
			if (!wakeRequested || buf.writePos == 0)
			{
				buf.recycle();
				return null;
			}
			buf.next = null;
			PacketBuffer p = queueHead;
			if (p == null)
			{
				queueHead = buf;
				// The reader is woken only when the queue goes from empty to non-empty.
				queueLock.notifyAll();
				return null;
			}
			PacketBuffer n;
			int c = 0;
			// c counts entries after the head, so with a head plus 100 others c is 100 and the new
			// buffer is recycled; the queue holds at most 101 buffers.
			for (;(n = p.next) != null; p = n) c++;
			if (c < 100) p.next = buf;
			else buf.recycle();
			return null;
		}
	}

	void notifyPending()
	{
		synchronized (queueLock)
		{
			// The wake is armed only while a reader is marked waiting.
			if (waiting) wakeRequested = true;
		}
	}

	void open2() throws Exception
	{
		LinkHandler l = handler;
		if (l == null) throw new Exception(AppState.getString2(R.string.e_nodevice));
		l.onStart();
		// ready is set only if onStart returns without throwing.
		ready = true;
	}

	PacketBuffer exchange(PacketBuffer buf) throws Exception
	{
		if (!ready) return null;
		LinkHandler l = handler;
		if (l == null) throw new Exception(AppState.getString2(R.string.e_nodevice));
		return l.exchange(buf);
	}
	
	final void sendCommand(byte c) throws Exception
	{
		// Commands are silently ignored while the link is not ready.
		if (!ready) return;
		LinkHandler l = handler;
		if (l == null) throw new Exception(AppState.getString2(R.string.e_nodevice));
		l.onCommand(c);
	}
	
	final void setHandler(LinkHandler h)
	{
		handler = h;
	}
	
	final void close2()
	{
		synchronized (lock)
		{
			if (head != this)
			{
				Connectors p = head;
				while (p != null)
				{
					Connectors q = p.next;
					if (q != this)
					{
						p = q;
						continue;
					}
					// The predecessor skips this entry; this entry's own next field is left
					// unchanged.
					p.next = next;
					break;
				}
			}
			else head = next;
		}
		LinkHandler l = handler;
		if (l == null) return;
		// The link is paused before onReset, and handler is cleared before reset runs, so reset's
		// mode 3 branch finds no handler and only clears connection state and the queue.
		if (connected) pauseIfReady();
		l.onReset();
		handler = null;
		reset();
	}
}
