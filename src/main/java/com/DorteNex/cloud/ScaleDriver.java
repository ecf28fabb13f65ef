/*
 * Talks to a scale over a Connectors link: readWeight and writeValue connect on first use, let the
 * device-specific ScaleOperation prepare the link, then read a value or send one. Each operation
 * calls transact, which clears pending input, writes a command through writeBytes and, when a
 * reply length is given, fills the shared response buffer through readResponse and readByte.
 * readByte takes PacketBuffers off the link's queue under queueLock and keeps the current one in
 * packet and readIndex between bytes. The static factories return ListItems whose handle builds
 * the matching operation on AppState.syncTask, and connect picks the one whose id equals
 * AppState.modeIndex. Errors reach the user through MessageDialog and come back as -1 or false.
 */
package com.DorteNex.cloud;

import com.DorteNex.cloud.AppState.ListItem;
import com.DorteNex.cloud.Connectors.PacketBuffer;
import com.DorteNex.cloud.Connectors.LinkSettings;
import com.DorteNex.cloud.GoodsList.GoodsItem;

class ScaleDriver
{
	private ScaleLink link;
	private ScaleOperation operation;
	private PacketBuffer packet;
	/**
	 * Next byte to take from packet; reset to 0 whenever a new packet is dequeued.
	 */
	private int readIndex;
	private byte[] response;
	/**
	 * Number of reply bytes actually read; it is set to 0, then 1 before the first read, so a
	 * failure leaves a partial count.
	 */
	private int responseLength;

	// DUP scales
	private final class WeightReaderA extends ScaleOperation
	{
		private byte deviceId;

		private WeightReaderA()
		{
			super();
			deviceId = (byte)2;
		}
		@Override long readValue() throws Exception
		{
			long weight, decimals;
			byte[] command;

			weight = 0;
			decimals = 0;

			command = new byte[5];

			// Sends a one-byte enquiry and requires the single reply byte 6 before asking for the
			// weight; the first byte may take 500 ms, later packets get the 10 ms floor of
			// readByte.
			command[0] = 0x05;
			transact(command, 1, 0, 1, 500, 0, -1);

			if (response[0] != 6) throw new Exception(AppState.getString2(R.string.e_scaleserror));

			command[0] = 0x11;
			transact(command, 1, 0, 12, 500, 0, -1);

			// The 12-byte reply must start with 1 and 'S', carry the weight text in bytes 2..8 and
			// "kg" in bytes 9..10.
			if (responseLength != 12 || response[0] != 1 || response[1] != 'S') throw new Exception(AppState.getString2(R.string.e_scaleserror));

			if (response[9] != 'k' || response[10] != 'g') throw new Exception(AppState.getString2(R.string.e_scaleserror));

			int i;

			// skip leading spaces
			for (i = 2; i < 9; i++)
				if (response[i] != ' ') break;

			// Digits accumulate into weight; decimals becomes 1 at the point and grows by one per
			// later digit, so it equals fraction digits plus one, and a second point or any other
			// character throws.
			for (; i < 9; i++)
			{
				if (response[i] == '.')
				{
					if (decimals == 0) decimals = 1;
					else throw new Exception(AppState.getString2(R.string.e_scaleserror));
				}
				else if (response[i] >= '0' && response[i] <= '9')
				{
					weight = weight * 10 + response[i] - '0';

					if (decimals != 0) decimals++;
				}
				else throw new Exception(AppState.getString2(R.string.e_scaleserror));
			}

			// Scaling brings decimals to 4, i.e. three fraction digits: "  1.250" gives 1250, "
			// 12.5" gives 125 then 12500, "    125" gives 125000, "1.23456" is cut to 1234, and an
			// all-space field yields 0.
			if (decimals == 0) decimals = 1;

			while (decimals < 4)
			{
				weight *= 10;
				decimals++;
			}
			while (decimals > 4)
			{
				weight /= 10;
				decimals--;
			}
			return weight;
		}
		/**
		 * Does nothing once link.ready is set; otherwise sets the link parameters and opens it.
		 */
		@Override void prepareLink() throws Exception
		{
			if (link.ready) return;

			link.settings.protocol = deviceId;
			link.settings.offset = 0;
			link.settings.maxSize = 10;

			link.open2();
		}
		/**
		 * Sends nothing, so the driver's writeValue still returns true for this device.
		 */
		@Override void writeValue(GoodsItem e)
		{
		}
	}

	// CAS scales
	private final class WeightReaderB extends ScaleOperation
	{
		private byte deviceId;

		private WeightReaderB()
		{
			super();
			deviceId = (byte)2;
		}
		@Override long readValue() throws Exception
		{
			long weight, decimals;
			byte[] command;

			weight = 0;
			decimals = 0;

			command = new byte[5];

			command[0] = 0x05;
			transact(command, 1, 0, 1, 500, 0, -1);

			if (response[0] != 6) throw new Exception(AppState.getString2(R.string.e_scaleserror));

			command[0] = 0x11;
			transact(command, 1, 0, 15, 500, 0, -1);

			// The 15-byte reply must start 1, 2, 'S', hold the weight text in bytes 3..9 and "kg"
			// in bytes 10..11.
			if (responseLength != 15 || response[0] != 1 || response[1] != 2 || response[2] != 'S') throw new Exception(AppState.getString2(R.string.e_scaleserror));

			if (response[10] != 'k' || response[11] != 'g') throw new Exception(AppState.getString2(R.string.e_scaleserror));

			// XOR of bytes 2..12 must be zero
			byte verify = response[2];

			for (int i = 3; i < 13; i++) verify ^= response[i];

			if (verify != 0) throw new Exception(AppState.getString2(R.string.e_scaleserror));

			int i;

			// skip leading spaces
			for (i = 3; i < 10; i++)
				if (response[i] != ' ') break;

			for (; i < 10; i++)
			{
				if (response[i] == '.')
				{
					if (decimals == 0) decimals = 1;
					else throw new Exception(AppState.getString2(R.string.e_scaleserror));
				}
				else if (response[i] >= '0' && response[i] <= '9')
				{
					weight = weight * 10 + response[i] - '0';

					if (decimals != 0) decimals++;
				}
				else throw new Exception(AppState.getString2(R.string.e_scaleserror));
			}

			// Same scaling as WeightReaderA, so the result is in thousandths of a kilogram.
			if (decimals == 0) decimals = 1;

			while (decimals < 4)
			{
				weight *= 10;
				decimals++;
			}
			while (decimals > 4)
			{
				weight /= 10;
				decimals--;
			}
			return weight;
		}
		@Override void prepareLink() throws Exception
		{
			if (link.ready) return;

			link.settings.protocol = deviceId;
			link.settings.offset = 0;
			link.settings.maxSize = 10;

			link.open2();
		}
		@Override void writeValue(GoodsItem e)
		{
		}
	}

	// Datecs Digi scales
	private final class PriceReader extends ScaleOperation
	{
		/**
		 * Last price sent; readValue resends it, starting from 0 before any writeValue.
		 */
		private long lastValue;

		private PriceReader()
		{
			super();
		}

		private final long writePrice(long value) throws Exception
		{
			byte[] command;

			lastValue = value;

			command = new byte[8];

			command[0] = 0;
			command[1] = 0;
			command[2] = 2;

			// Five ASCII digits follow the header 0, 0, 2, least significant first: 1234 becomes
			// '4','3','2','1','0', and only the low five digits of larger values are sent.
			for (int i = 0; i < 5; i++)
			{
				command[3 + i] = (byte)((value % 10) + '0');
				value /= 10;
			}
			// Sent in one packet; waits 400 ms for the first reply byte and 50 ms per later
			// packet, for 17 bytes in all.
			transact(command, 8, 0, 17, 400, 50, -1);

			value = 0;

			// The first six reply bytes must be ASCII digits, read least significant first:
			// '5','2','1','0','0','0' gives 125.
			for (int i = 0; i < 6; i++)
			{
				if (response[i] >= '0' && response[i] <= '9') value += (long)(response[i] - '0') * (long)Math.pow(10, i);
				else throw new Exception(AppState.getString2(R.string.e_scaleserror));
			}
			return value;
		}
		@Override long readValue() throws Exception
		{
			return writePrice(lastValue);
		}
		@Override void prepareLink() throws Exception
		{
			if (link.ready) return;

			link.settings.protocol = '1';
			link.settings.offset = 0;
			link.settings.maxSize = 10;

			link.open2();
		}
		/**
		 * Sends the item's wideCode as the price and ignores the echoed value.
		 */
		@Override void writeValue(GoodsItem e) throws Exception
		{
			writePrice(e.wideCode);
		}
	}

	// Midl scales
	private final class CounterReader extends ScaleOperation
	{
		private byte deviceId;

		private CounterReader()
		{
			super();
			deviceId = (byte)2;
		}
		@Override long readValue() throws Exception
		{
			long value;
			byte[] command;

			value = 0;

			command = new byte[1];

			command[0] = 0x0a;
			// Asks with 0x0a for an 18-byte reply, allowing 200 ms for the first byte.
			transact(command, 1, 0, 18, 200, 0, -1);

			// Digits here are raw values 0..9, not ASCII, least significant first: bytes
			// 5,2,1,0,0,0 give 125.
			for (int j = 1, i = 0; i < 6; i++, j *= 10)
			{
				if (response[i] < 0 || response[i] > 9) throw new Exception(AppState.getString2(R.string.e_scaleserror));

				value += (long)(response[i]) * j;
			}
			return value;
		}
		@Override void prepareLink() throws Exception
		{
			if (link.ready) return;

			link.settings.protocol = deviceId;
			link.settings.offset = 0;
			link.settings.maxSize = 10;

			link.open2();
		}
		@Override void writeValue(GoodsItem e) throws Exception
		{
			byte[] command;

			// wideCode is narrowed to int, and its low six digits are sent as raw values after the
			// 0x0b code: 1234 becomes 0x0b,4,3,2,1,0,0.
			int value = (int)(e.wideCode);

			command = new byte[7];

			command[0] = 0x0b;

			for (int i = 1; i < 7; i++)
			{
				command[i] = (byte)(value % 10);
				value /= 10;
			}
			// A 30 ms pause separates bytes and, with a reply length of 0, no answer is read.
			transact(command, 7, 30, 0, 200, 0, -1);
		}
	}

	/**
	 * Device-specific part: prepareLink sets up and opens the link, readValue returns a reading,
	 * writeValue sends an item's value.
	 */
	private abstract class ScaleOperation
	{
		abstract long readValue() throws Exception;
		abstract void prepareLink() throws Exception;
		abstract void writeValue(GoodsItem e) throws Exception;
	}

	private final class ScaleLink extends Connectors
	{
		/**
		 * After the base class handles readiness, lets the current operation configure the link;
		 * errors are shown rather than thrown.
		 */
		@Override void signalReady()
		{
			super.signalReady();

			try
			{
				if (operation == null) return;

				operation.prepareLink();
			}
			catch (Exception e) { MessageDialog.showError(e); }
		}
		@Override void pauseIfReady()
		{
			super.pauseIfReady();
		}
		@Override void reset()
		{
			super.reset();
		}
	}

	ScaleDriver()
	{
		link = null;
		operation = null;
		packet = null;
		readIndex = 0;
		// transact and readResponse refuse reply lengths above these 128 bytes.
		response = new byte[128];
	}

	private final void releasePacket()
	{
		// Drops everything still queued on the link and the partly read packet, so old bytes never
		// mix into the next reply; link must already exist.
		link.clearQueue();

		if (packet != null)
		{
			packet.recycle();
			packet = null;
		}
	}

	private final void readResponse(int bytesExpected, int timeout0, int timeout, int eot) throws Exception
	{
		try
		{
			responseLength = 0;

			if (bytesExpected > response.length) throw new Exception(AppState.getString2(R.string.e_unexpected));

			responseLength = 1;
			// The first byte gets timeout0 and every later wait gets timeout, so a device may take
			// longer to start answering than between bytes.
			response[0] = readByte(timeout0);

			// Every caller here passes -1, which the masked byte (0..255) never equals, so the
			// full count is always read.
			if (eot == (response[0] & 0xff)) return;

			while (responseLength < bytesExpected)
			{
				response[responseLength] = readByte(timeout);
				responseLength++;
			}
		}
		catch (Exception e) { releasePacket(); throw e; }
	}

	private final byte readByte(int timeout) throws Exception
	{
		// A new packet is needed when none is held or readIndex has reached its writePos.
		if (packet == null || packet.writePos <= readIndex)
		{
			synchronized (link.queueLock)
			{
				// A timeout of 0 or less becomes 10 ms; if the queue is still empty after this one
				// wait, the read fails with the timeout message.
				if (timeout <= 0) timeout = 10;

				if (link.queueHead == null) link.queueLock.wait(timeout);

				if (link.queueHead == null) throw new Exception(AppState.getString2(R.string.e_scalestimout));

				packet = link.queueHead;
				link.queueHead = packet.next;
			}
			readIndex = 0;
		}
		return packet.data[readIndex++];
	}

	private final void transact(byte[] out, int outCount, int cooldown, int eot, int timeout0, int timeout, int eotValue) throws Exception
	{
		try
		{
			// eot is the expected reply length here; 0 means send only.
			if (eot > response.length) throw new Exception(AppState.getString2(R.string.e_unexpected));

			// Clearing before sending and again in the finally keeps stale or leftover bytes out
			// of the next transaction.
			releasePacket();

			// link.waiting is set only when a reply is expected.
			if (eot != 0) link.waiting = true;

			writeBytes(out, outCount, cooldown);

			if (eot == 0) return;
			else readResponse(eot, timeout0, timeout, eotValue);
		}
		finally { releasePacket(); }
	}

	private final void writeBytes(byte[] command, int commandLength, int cooldownMilliseconds) throws Exception
	{
		PacketBuffer b = null;
		try
		{
			b = PacketBuffer.obtain();
			byte[] wB = b.data;

			// With no cooldown the whole command goes in one buffer; buffers returned by exchange
			// are recycled either way, and b itself is recycled in the finally.
			if (cooldownMilliseconds == 0)
			{
				for (int i = 0; i < commandLength; i++) wB[i] = command[i];

				b.writePos = commandLength;
				PacketBuffer returned = link.exchange(b);
				if (returned != null) returned.recycle();
			}
			else
			{
				// send byte by byte with a pause between bytes
				b.writePos = 1;

				for (int i = 0; i < commandLength; i++)
				{
					b.data[0] = command[i];

					PacketBuffer returned = link.exchange(b);
					if (returned != null) returned.recycle();

					// Pauses by waiting on the command array's monitor for the cooldown, skipping
					// the pause after the last byte.
					if (i != (commandLength - 1)) synchronized (command) { command.wait(cooldownMilliseconds); }
				}
			}
		}
		catch (Exception e) { releasePacket(); throw e; }
		finally { if (b != null) b.recycle(); }
	}

	final void connect() throws Exception
	{
		// Mode 0 means no scale is selected: connect does nothing, while readWeight and writeValue
		// report an error instead.
		if (AppState.modeIndex == 0) return;

		// An existing link is reused as is, so a new modeIndex takes effect only after disconnect.
		if (link != null) return;

		try
		{
			ListItem m = AppState.pageItems;

			while (m != null && m.id != AppState.modeIndex) m = m.next;

			// No page item with an id equal to AppState.modeIndex raises the no-scales error.
			if (m == null) throw new Exception(AppState.getString2(R.string.e_noscales));

			link = new ScaleLink();

			link.settings = new LinkSettings((byte)0, (byte)2, AppState.startCount);
			// The matching item's handle builds the operation; the factories below use ids 1 to 4.
			operation = (ScaleOperation)(m.handle(null, null));
			link.connect3();
		}
		catch (Exception e)
		{
			// Clearing both on failure lets the next call try again from scratch.
			link = null;
			operation = null;
			throw e;
		}
	}

	final long readWeight()
	{
		try
		{
			if (AppState.modeIndex == 0) throw new Exception(AppState.getString2(R.string.e_noscales));

			if (link == null) connect();

			// Called before every read; it returns at once when the link is already ready.
			operation.prepareLink();

			// Any error is shown and -1 returned; otherwise the value is in the device's own
			// units, e.g. thousandths of a kilogram for the weight readers.
			return operation.readValue();
		}
		catch (Exception e) { MessageDialog.showError(e); return -1; }
	}
	final boolean writeValue(GoodsItem e)
	{
		try
		{
			if (AppState.modeIndex == 0) throw new Exception(AppState.getString2(R.string.e_noscales));

			if (link == null) connect();

			operation.prepareLink();

			operation.writeValue(e);

			return true;
		}
		catch (Exception e2) { MessageDialog.showError(e2); return false; }
	}

	/**
	 * Closes and forgets the link so the next read or write reconnects with the current modeIndex.
	 */
	final void disconnect()
	{
		if (link != null)
		{
			link.close2();
			link = null;
		}
		operation = null;
	}

	/**
	 * Each factory's handle ignores its arguments and creates the operation on AppState.syncTask,
	 * the driver whose link and buffers that operation then uses.
	 */
	static final ListItem casFactory()
	{
		return (new ListItem(2, "CAS")
		{
			@Override Object handle(Connectors link, Object value) { return (AppState.syncTask.new WeightReaderB()); }
		});
	}
	static final ListItem datecsFactory()
	{
		return (new ListItem(1, "Datecs Digi")
		{
			@Override Object handle(Connectors link, Object value) { return (AppState.syncTask.new PriceReader()); }
		});
	}
	static final ListItem dupFactory()
	{
		return (new ListItem(4, "DUP")
		{
			@Override Object handle(Connectors link, Object value) { return (AppState.syncTask.new WeightReaderA()); }
		});
	}
	static final ListItem midlFactory()
	{
		return (new ListItem(3, "Midl")
		{
			@Override Object handle(Connectors link, Object value) { return (AppState.syncTask.new CounterReader()); }
		});
	}
}
