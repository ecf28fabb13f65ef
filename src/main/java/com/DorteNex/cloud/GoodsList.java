/*
 * Holds a product catalogue in memory as GoodsRecord objects plus parallel byte arrays: a status
 * byte, a 36-byte code block and a 16-byte value block per record, and a shared heap of names and
 * slot data. loadGoods fills them from a .Pgl file and saveGoods writes them back. readCounts and
 * the pending .prt/.prts transaction files overlay per-item counts. Three hash chains threaded
 * through the records, by id, by barcode and by code text, serve the find methods. addItem and
 * storeItem append or rewrite records, unlinking and relinking them in those chains. applyFilter
 * and sortRecords rebuild visibleRecords, the list ItemAdapter shows, by swapping it with
 * spareRecords.
 */
package com.DorteNex.cloud;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;

// Product catalogue held in packed arrays, read from and written to .Pgl files,
// with hash chains by id, by barcode and by code text.

final class GoodsList {

	/**
	 * refreshSynchronized holds countLock while counts and transaction files are loaded, and takes
	 * saveLock inside it while the data holder is applied and profileStore is replaced. Both locks
	 * are static, so they are shared by every GoodsList instance.
	 */
	static final Object countLock = new Object();
	static final Object saveLock = new Object();
	/**
	 * One comparator is shared by all instances. sortRecords sets its sortMode and nameBytes just
	 * before each sort, so the comparator carries only the settings of the latest call.
	 */
	private static final RecordComparator sorter = new RecordComparator();

	/**
	 * The fixed-size part of one catalogue entry. Its first eight data fields are the 24-byte
	 * directory entry in the .Pgl file. The chain links and the visited mark exist only in memory
	 * and are rebuilt after loading.
	 */
	private static final class GoodsRecord {
		int index;           // position of this record in the flags, codeData and valueData arrays
		int code;            // product id
		long wideCode;       // barcode
		/**
		 * In read-only lists adjustRecord adds money amounts here. buildItem hands the value out
		 * as item.wideCode.
		 */
		int stock;
		/**
		 * Filled from G_Qnty.Cdf by readCounts and changed by adjustRecord. buildItem hands it out
		 * as item.altCode.
		 */
		int count;
		byte flags;          // bit 0 = enabled, bits 1..3 = kind, bits 4..7 = group
		short nameLength;    // length of name in bytes
		byte kindCount;      // number of 8-byte id/weight pairs after the slot values
		byte slotCount;      // number of 2-byte slot values after the name
		int dataOffset;      // where the name starts inside nameData

		int nextInBucket;    // next record in the id chain, -1 = end
		int nextByCode;      // next record in the barcode chain, -1 = end
		int nextByName;      // next record in the code text chain, -1 = end
		boolean visited;     // reachable through enabled parent records
	}

	/**
	 * An unpacked, mutable copy of one record, built by buildItem. Changes to it reach the arrays
	 * only when it is passed back through putItem. findByCode links several matches through next.
	 */
	static final class GoodsItem {
		GoodsItem next;
		/**
		 * The arrays hold 16 entries, but storeItem writes back only the first 8 slot values and
		 * the first 8 id/weight pairs.
		 */
		int[] slotValues = new int[ 16 ];
		int[] slotIds = new int[ 16 ];
		int[] slotWeights = new int[ 16 ];
		int id;
		long code;          // barcode
		long wideCode;
		long altCode;
		String name;
		boolean enabled;
		byte kind;
		byte group;
		byte status;
		String codeText;
		String nameText;
		int price;
		int priceExtra;
		int qty;
		int qtyExtra;
		int extraS;
		int extraT;
		long pendingCount;  // quantity held while SaleInput asks for a price or a check number

		GoodsItem() {
		}

		/**
		 * Copies the three slot arrays element by element, so the copy owns its own arrays. next
		 * and pendingCount are not copied and start at their defaults.
		 */
		GoodsItem(GoodsItem g) {
			id = g.id;
			code = g.code;
			wideCode = g.wideCode;
			altCode = g.altCode;
			name = g.name;
			enabled = g.enabled;
			kind = g.kind;
			group = g.group;
			status = g.status;
			codeText = g.codeText;
			nameText = g.nameText;
			price = g.price;
			priceExtra = g.priceExtra;
			qty = g.qty;
			qtyExtra = g.qtyExtra;
			extraS = g.extraS;
			extraT = g.extraT;
			for ( int j = 0; j < 16; j++ ) {
				slotValues[ j ] = g.slotValues[ j ];
				slotIds[ j ] = g.slotIds[ j ];
				slotWeights[ j ] = g.slotWeights[ j ];
			}
		}
	}

	/**
	 * Written into the .Pgl header. When the header holds 0, loadGoods derives it from the file
	 * checksum instead.
	 */
	long stamp;     // time of the latest save
	/**
	 * Read from the header of a version-2 G_Qnty.Cdf.
	 */
	long countTimestamp;
	/**
	 * Comes from FileUtils.fileChecksum of the loaded file, or from stamp when saving or in
	 * memory-only mode. A version-1 counts file must carry a matching value, or its counts are
	 * rejected.
	 */
	private int checksum;

	// catalogue data
	private GoodsRecord[] records;
	/**
	 * Only the first activeCount entries are meaningful, in display order.
	 */
	private GoodsRecord[] visibleRecords;  // item list; used for the choice list
	private GoodsRecord[] spareRecords;    // second item list, swapped with visibleRecords
	/**
	 * The region of each record starts at its dataOffset. It holds nameLength name bytes, then
	 * slotCount packed 2-byte slot values, then kindCount 8-byte id/weight pairs. dataEnd marks
	 * the used length.
	 */
	private byte[] nameData;               // names and slot data (varying length)
	/**
	 * One status byte per record index (item.status). Bit 0 is tested by the partition,
	 * reachability and enabledOnly filter code. Bit value 2 makes buildItem cut the name at a tab.
	 */
	private byte[] flags;
	/**
	 * 36 bytes per record. Bytes 0..15 hold the code text through writeName, bytes 16..31 the
	 * plain text through writePlainName, and bytes 32..35 the upper two bytes each of price and
	 * priceExtra.
	 */
	private byte[] codeData;
	/**
	 * 16 bytes per record: qty, qtyExtra, extraS and extraT as little-endian ints. The int at
	 * offset 4 (qtyExtra) is read by the partition and reachability code as a parent id, and by
	 * applyFilter as the type.
	 */
	private byte[] valueData;

	/**
	 * The mode of the latest non-empty filter term. Together with filter, it decides whether the
	 * next term may narrow the current result instead of scanning every record.
	 */
	private int filterMode;
	/**
	 * Set by storeItem and adjustRecord. refresh clears it before loading the files and saves
	 * afterwards only if it became set.
	 */
	private boolean dirty;
	private boolean loaded;  // set when the catalogue file could not be read
	/**
	 * Two ints from the version-2 counts header. They are passed on to TransactionLog.applyTo and
	 * dataHolder.applyTo.
	 */
	private int statA = 0;
	private int statB = 0;
	/**
	 * The number of records in use. The records arrays can be longer, because addItem grows them
	 * 100 slots at a time.
	 */
	private int recordTotal = 0;
	private int activeCount = 0;

	// indexes of the first record in each chain
	private int[] bucketHeadById = new int[ 1024 ];
	/**
	 * Keyed by the low 8 bits of the barcode. Only records with a non-zero barcode are linked
	 * here.
	 */
	private int[] bucketHeadByCode = new int[ 256 ];
	/**
	 * Keyed by the XOR of code-text bytes 0, 1, 3 and 8. Only records whose code text is not empty
	 * are linked here.
	 */
	private int[] bucketHeadByName = new int[ 256 ];

	/**
	 * A null filter means the list is not narrowed by a term. A sortMode of -1 means no sort has
	 * been applied.
	 */
	private String filter = null;
	private int sortMode = -1;

	/**
	 * The next id given to an item sent with an id of 1000000 or more. A value of 0 means not yet
	 * computed: addItem then sets it to the highest code plus one, or to 1000 for an empty list.
	 */
	private int nextId = 0;
	/**
	 * A value of 0 right after a load makes storeItem recompute the end from the last record's
	 * region.
	 */
	private int dataEnd = 0;

	/**
	 * Set whenever storeItem changes a record. markReachable recomputes the visited marks only
	 * while it is set.
	 */
	private boolean needsRefresh = true;
	/**
	 * Set by setReadOnly. Records then carry only id, barcode, name and counters, and adjustRecord
	 * appends ids it does not find.
	 */
	private boolean readOnly = false;
	/**
	 * Set by prepareMemoryOnly. In this mode addItem skips lookups, storeItem links nothing, and
	 * saveGoods writes Goods.Pgl without keeping a backup.
	 */
	private boolean memoryOnly = false;
	/**
	 * Set when loadGoods falls back to LocalGoods.Pgl or makes up a starter item. readCounts does
	 * nothing while it is set.
	 */
	boolean usesLocalFile = false;

	/**
	 * The group number whose records findFlaggedCodes collects.
	 */
	private static final int unspecified = 13;

	/**
	 * Walks the id chain for one bucket and compares full codes. Id 1025, for example, lands in
	 * bucket 1 next to id 1 and is told apart by the comparison. Returns the first match or null.
	 */
	private final GoodsRecord findRecord(int id) {
		if ( recordTotal == 0 )
			return null;
		for ( int index = bucketHeadById[ id & 0x3FF ]; index >= 0; index = records[ index ].nextInBucket ) {
			if ( records[ index ].code == id )
				return records[ index ];
		}
		return null;
	}

	// enabled records without a parent first, then enabled records with a parent, then the disabled ones
	private final void partitionActive() {
		GoodsRecord[] dst = spareRecords;
		if ( flags != null && activeCount != 0 && valueData != null ) {
			int x1 = 0;
			for ( int i = 0; i < activeCount; i++ ) {
				if ( ( flags[ visibleRecords[ i ].index ] & 1 ) != 0 ) {
					int p = visibleRecords[ i ].index * 16 + 4;
					if ( ( ( valueData[ p ] & 0xFF ) | ( ( valueData[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( valueData[ p + 2 ] << 16 ) & 0xFF0000 ) | ( valueData[ p + 3 ] << 24 ) ) == 0 )
						dst[ x1++ ] = visibleRecords[ i ];
				}
			}
			for ( int i = 0; i < activeCount; i++ ) {
				if ( ( flags[ visibleRecords[ i ].index ] & 1 ) != 0 ) {
					int p = visibleRecords[ i ].index * 16 + 4;
					if ( ( ( valueData[ p ] & 0xFF ) | ( ( valueData[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( valueData[ p + 2 ] << 16 ) & 0xFF0000 ) | ( valueData[ p + 3 ] << 24 ) ) != 0 )
						dst[ x1++ ] = visibleRecords[ i ];
				}
			}
			for ( int i = 0; i < activeCount; i++ ) {
				if ( ( flags[ visibleRecords[ i ].index ] & 1 ) == 0 )
					dst[ x1++ ] = visibleRecords[ i ];
			}
			// Every visible record falls into exactly one pass, so the count comes out unchanged.
			activeCount = x1;
			// Swapping the arrays instead of copying leaves the old list as the scratch buffer for
			// the next rebuild.
			spareRecords = visibleRecords;
			visibleRecords = dst;
		}
	}

	/**
	 * Runs only for a non-local, non-empty catalogue while AppState.stopped is set. Returns null
	 * on success or when no counts file exists. Otherwise it returns a message built from
	 * e_readcounts.
	 */
	private final String readCounts() {
		if ( !usesLocalFile && recordTotal != 0 && AppState.stopped ) {
			FileInputStream inputStream = null;
			try {
				File f = new File( AppState.resolveFile( AppState.tablesPath ), "G_Qnty.Cdf" );
				if ( !f.exists() )
					return null;
				inputStream = new FileInputStream( f );
				// More than 16 bytes are needed, because the fixed header alone takes 16.
				if ( inputStream.available() <= 16 ) {
					throw new Exception( AppState.getString2( R.string.e_readcounts ) );
				}
				ByteBuffer bbuf = ByteBuffer.allocate( 16 );
				inputStream.read( bbuf.array() );
				bbuf.order( ByteOrder.LITTLE_ENDIAN );
				// Two fixed marker bytes and the format number must match what writeCounts puts in
				// front.
				if ( bbuf.get() != 77 || bbuf.get() != 80 || bbuf.getShort() != 7 ) {
					throw new Exception( AppState.getString2( R.string.e_readcounts ) );
				}
				// Version 1 stores one count per record in record order. Version 2 stores a
				// timestamp and then (id, count) pairs.
				short version = bbuf.getShort();
				if ( version == 1 ) {
					bbuf.getShort();  // reserved
					// Ties a version-1 file to this exact catalogue: a value derived through
					// FileUtils from the header int must equal the checksum taken when the
					// catalogue was loaded.
					if ( FileUtils.checksum( FileUtils.timestampFor( bbuf.getInt() ) ) != checksum ) {
						throw new Exception( AppState.getString2( R.string.e_badcounts ) );
					}
					// The remaining bytes must be exactly 4 per record. For example, 250 records
					// need 1000 bytes.
					if ( inputStream.available() != recordTotal * 4 ) {
						throw new Exception( AppState.getString2( R.string.e_badcounts ) );
					}
					byte[] ar = new byte[ recordTotal * 4 ];
					inputStream.read( ar );
					inputStream.close();
					inputStream = null;
					int offset = 0;
					// Counts are assigned by position, which works only if the record order
					// matches the one the file was written for.
					for ( int i = 0; i < recordTotal; i++ ) {
						records[ i ].count = ( ar[ offset++ ] & 0xFF );
						records[ i ].count |= ( ( ar[ offset++ ] << 8 ) & 0xFF00 );
						records[ i ].count |= ( ( ar[ offset++ ] << 16 ) & 0xFF0000 );
						records[ i ].count |= ( ( ar[ offset++ ] << 24 ) );
					}
					return null;
				}
				if ( version != 2 ) {
					throw new Exception( AppState.getString2( R.string.e_badcounts ) );
				}
				bbuf.getShort();  // reserved
				// Version 2 keeps a timestamp instead of a checksum, and no match against the
				// catalogue is checked.
				countTimestamp = bbuf.getLong();
				if ( inputStream.available() < 8 ) {
					throw new Exception( AppState.getString2( R.string.e_badcounts ) );
				}
				ByteBuffer bbuf2 = ByteBuffer.allocate( 8 );
				inputStream.read( bbuf2.array() );
				bbuf2.order( ByteOrder.LITTLE_ENDIAN );
				statA = bbuf2.getInt();
				statB = bbuf2.getInt();
				// Every count is reset first, so items missing from the file read as 0.
				for ( int i = 0; i < recordTotal; i++ )
					records[ i ].count = 0;

				int ix_end = inputStream.available();
				// A header-only file is valid and leaves every count at 0.
				if ( ix_end == 0 ) {
					for ( int i = 0; i < recordTotal; i++ )
						records[ i ].count = 0;
					return null;
				}
				// Each pair is 8 bytes, a 4-byte id then a 4-byte count. 24 remaining bytes are 3
				// pairs, while 20 fails this test.
				if ( ix_end % 8 != 0 )
					throw new Exception( AppState.getString2( R.string.e_badcounts ) );

				byte[] ar = new byte[ ix_end ];
				inputStream.read( ar );
				inputStream.close();
				inputStream = null;

				if ( recordTotal != 0 ) {
					for ( int idx = 0; idx < recordTotal; idx++ )
						records[ idx ].count = 0;
					// pairs of (id, count)
					for ( int ix = 0; ix < ix_end; ) {
						int sb = ar[ ix++ ] & 0xFF;
						sb |= ( ( ar[ ix++ ] << 8 ) & 0xFF00 );
						sb |= ( ( ar[ ix++ ] << 16 ) & 0xFF0000 );
						sb |= ( ( ar[ ix++ ] << 24 ) );
						int value = ar[ ix++ ] & 0xFF;
						value |= ( ( ar[ ix++ ] << 8 ) & 0xFF00 );
						value |= ( ( ar[ ix++ ] << 16 ) & 0xFF0000 );
						value |= ( ( ar[ ix++ ] << 24 ) );
						// Each id is looked up through the id chain. Ids not in the catalogue are
						// skipped. If an id appears twice, the later pair wins.
						for ( int index = bucketHeadById[ sb & 0x3FF ]; index >= 0; index = records[ index ].nextInBucket ) {
							if ( records[ index ].code == sb ) {
								records[ index ].count = value;
								break;
							}
						}
					}
				}
				return null;
			} catch (Exception ex) {
				String s = AppState.getString2( R.string.e_readcounts );
				String reason = FileUtils.errorText( ex );
				if ( s.equals( reason ) ) {
					return s;
				}
				return s.substring( 0, s.length() - 1 ) + " - " + reason;
			} finally {
				// Closes the stream when an early exit left it open. Success paths have already
				// closed it and set it to null.
				if ( inputStream != null ) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Restores the full list in record order. It does nothing when no term and no sort are in
	 * effect.
	 */
	private final void clearFilter() {
		if ( filter == null && sortMode == -1 )
			return;
		for ( int i = 0; i < recordTotal; i++ )
			visibleRecords[ i ] = records[ i ];
		activeCount = recordTotal;
		filter = null;
		sortMode = -1;
	}

	// removes a record from the id, barcode and code text chains
	private final void unlinkRecord(int index) {
		// Must run before the record's id, barcode or code bytes change, because the buckets are
		// found from the current values. addItem calls it just before storeItem. The chains are
		// singly linked, so a record that is not at the head is removed by finding its
		// predecessor.
		int bucket = records[ index ].code & 0x3FF;
		if ( bucketHeadById[ bucket ] != index ) {
			for ( int k = bucketHeadById[ bucket ]; k >= 0; k = records[ k ].nextInBucket ) {
				if ( records[ k ].nextInBucket == index ) {
					records[ k ].nextInBucket = records[ index ].nextInBucket;
					break;
				}
			}
		} else {
			bucketHeadById[ bucket ] = records[ index ].nextInBucket;
		}
		// A zero barcode was never linked, so there is nothing to remove.
		if ( records[ index ].wideCode != 0L ) {
			int b = (int) ( records[ index ].wideCode & 0xFFL );
			if ( bucketHeadByCode[ b ] != index ) {
				for ( int k = bucketHeadByCode[ b ]; k >= 0; k = records[ k ].nextByCode ) {
					if ( records[ k ].nextByCode == index ) {
						records[ k ].nextByCode = records[ index ].nextByCode;
						break;
					}
				}
			} else {
				bucketHeadByCode[ b ] = records[ index ].nextByCode;
			}
		}
		if ( codeData != null ) {
			int p = index * 36;
			// A first byte of 0 means empty code text, which linkRecord never links.
			if ( codeData[ p ] != 0 ) {
				int h = ( codeData[ p ] ^ codeData[ p + 1 ] ^ codeData[ p + 3 ] ^ codeData[ p + 8 ] ) & 0xFF;
				if ( bucketHeadByName[ h ] != index ) {
					for ( int k = bucketHeadByName[ h ]; k >= 0; k = records[ k ].nextByName ) {
						if ( records[ k ].nextByName == index ) {
							records[ k ].nextByName = records[ index ].nextByName;
							break;
						}
					}
				} else {
					bucketHeadByName[ h ] = records[ index ].nextByName;
				}
			}
		}
	}

	/**
	 * Always writes the version-2 layout. The 24-byte header holds the markers, the format number,
	 * version 2, a reserved short, the timestamp and the two values, and readCounts reads it back
	 * as 16 plus 8 bytes. ids and counts are paired by index, so counts needs at least ids.length
	 * entries.
	 */
	static final void writeCounts(long timestamp, int valueA, int valueB, int[] ids, int[] counts) throws IOException {
		FileOutputStream outputStream = null;
		try {
			File file = new File( AppState.resolveFile( AppState.tablesPath ), "G_Qnty.Cdf" );
			file.delete();
			outputStream = new FileOutputStream( file );
			ByteBuffer bbuf = ByteBuffer.allocate( 24 );
			bbuf.order( ByteOrder.LITTLE_ENDIAN );
			bbuf.put( (byte) 77 );
			bbuf.put( (byte) 80 );
			bbuf.putShort( (short) 7 );
			bbuf.putShort( (short) 2 );
			bbuf.putShort( (short) 0 );  // reserved
			bbuf.putLong( timestamp );
			bbuf.putInt( valueA );
			bbuf.putInt( valueB );
			outputStream.write( bbuf.array() );
			byte[] ar = new byte[ ids.length * 8 ];
			int x = 0;
			for ( int i = 0; i < ids.length; i++ ) {
				int id = ids[ i ];
				ar[ x++ ] = (byte) id;
				ar[ x++ ] = (byte) ( id >> 8 );
				ar[ x++ ] = (byte) ( id >> 16 );
				ar[ x++ ] = (byte) ( id >> 24 );
				int value = counts[ i ];
				ar[ x++ ] = (byte) value;
				ar[ x++ ] = (byte) ( value >> 8 );
				ar[ x++ ] = (byte) ( value >> 16 );
				ar[ x++ ] = (byte) ( value >> 24 );
			}
			outputStream.write( ar );
			outputStream.close();
		} catch (Throwable ex) {
			if ( outputStream != null ) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
			throw ex;
		}
	}

	// copies up to 16 bytes of the text into a zero-filled 16 byte field
	static final boolean writePlainName(String s, byte[] dst, int offset) {
		for ( int i = 0; i < 16; i++ )
			dst[ offset + i ] = 0;
		if ( s != null && !s.isEmpty() ) {
			// The text is encoded with AppState.charset and cut at 16 bytes, not 16 characters.
			// The result is always true.
			byte[] ar = s.getBytes( AppState.charset );
			int len = ar.length;
			if ( len > 16 )
				len = 16;
			for ( int i = 0; i < len; i++ )
				dst[ offset + i ] = ar[ i ];
		}
		return true;
	}

	// sort int[], each member is a record index within this catalogue
	private final void sortByName(int[] parentIds, int count, boolean pathOrder) {
		// Sorts record indexes by their collated names. One CollationKey is computed per entry,
		// and boxed positions are sorted against those keys, so names are not rebuilt during
		// comparisons.
		Collator collator = Collator.getInstance();
		Integer[] order = new Integer[ count ];
		final CollationKey keys[] = new CollationKey[ count ];

		for ( int i = 0; i < count; i++ ) {
			order[ i ] = i;
			// The name comes from buildItem, so a name already cut at a tab sorts by its first
			// part.
			keys[ i ] = collator.getCollationKey( buildItem( parentIds[ i ] ).name );
		}

		class KeyComparator implements Comparator<Integer> {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return keys[ lhs ].compareTo( keys[ rhs ] );
			}
		}
		Arrays.sort( order, new KeyComparator() );
		int sorted[] = new int[ count ];
		for ( int i = 0; i < count; i++ ) {
			sorted[ i ] = parentIds[ order[ i ] ];
		}
		// The sorted indexes are copied back over the first count entries of the caller's array.
		System.arraycopy( sorted, 0, parentIds, 0, count );
	}

	/**
	 * Rewrites one record from an item. The name and slot region is always appended at dataEnd,
	 * and the record's earlier region is left unused in the heap. An already linked record must be
	 * unlinked first, because the chain links are overwritten here.
	 */
	private final void storeItem(int index, int id, GoodsItem item) {
		GoodsRecord r = records[ index ];
		dirty = true;
		needsRefresh = true;
		r.code = id;
		r.wideCode = item.code;
		// The item's wideCode becomes the record's stock, cut to an int.
		r.stock = (int) item.wideCode;
		// Enabled goes to bit 0, kind to bits 1..3 and group to bits 4..7. Enabled, kind 3 and
		// group 2 pack to 1 | 6 | 32 = 39.
		r.flags = (byte) ( ( item.enabled ? 1 : 0 ) | ( ( item.kind << 1 ) & 0xE ) | ( item.group << 4 ) );
		// After a load, dataEnd is 0 while records exist. The end is then taken from the last
		// record's region, because loadGoods lays out the regions consecutively in record order.
		if ( dataEnd == 0 && recordTotal != 0 ) {
			GoodsRecord last = records[ recordTotal - 1 ];
			dataEnd = last.dataOffset + last.nameLength + ( last.slotCount * 2 + last.kindCount * 8 );
		}
		// Grows the heap when fewer than 1000 bytes are free. One record needs at most 255 + 16 +
		// 64 = 335 bytes.
		if ( nameData == null || nameData.length < dataEnd + 1000 ) {
			byte[] grown = new byte[ dataEnd + 10000 ];
			if ( dataEnd > 0 )
				System.arraycopy( nameData, 0, grown, 0, dataEnd );
			nameData = grown;
		}
		r.dataOffset = dataEnd;
		if ( item.name != null && !item.name.isEmpty() ) {
			byte[] ar = item.name.getBytes( AppState.charset );
			// The name is cut to 255 bytes, because the directory keeps its length in a single
			// byte.
			r.nameLength = (short) ar.length;
			if ( r.nameLength > 255 )
				r.nameLength = 255;
			System.arraycopy( ar, 0, nameData, dataEnd, r.nameLength );
			dataEnd += r.nameLength;
		} else {
			r.nameLength = 0;
		}
		// slot values: value in bits 4..14 (bit 15 = stored divided by 5), slot number in bits 0..3
		r.slotCount = 8;
		// Values below 2000 are kept exactly. 2000..10000 are stored divided by 5, so 2003 reads
		// back as 2000. Values out of range are stored as 64768, which buildItem decodes as 10000.
		// 1500 packs to 24000 plus the slot number.
		for ( int i = 0; i < r.slotCount; i++ ) {
			int v = item.slotValues[ i ];
			int packed = ( ( v >= 0 && v <= 10000 ) ? ( v < 2000 ? v << 4 : ( v / 5 ) << 4 | 0x8000 ) : 64768 ) | i;
			nameData[ dataEnd++ ] = (byte) packed;
			nameData[ dataEnd++ ] = (byte) ( packed >> 8 );
		}
		// Eight id/weight pairs follow the slot values, each as two little-endian ints.
		r.kindCount = 8;
		for ( int i = 0; i < r.kindCount; i++ ) {
			nameData[ dataEnd++ ] = (byte) item.slotIds[ i ];
			nameData[ dataEnd++ ] = (byte) ( item.slotIds[ i ] >> 8 );
			nameData[ dataEnd++ ] = (byte) ( item.slotIds[ i ] >> 16 );
			nameData[ dataEnd++ ] = (byte) ( item.slotIds[ i ] >> 24 );
			nameData[ dataEnd++ ] = (byte) item.slotWeights[ i ];
			nameData[ dataEnd++ ] = (byte) ( item.slotWeights[ i ] >> 8 );
			nameData[ dataEnd++ ] = (byte) ( item.slotWeights[ i ] >> 16 );
			nameData[ dataEnd++ ] = (byte) ( item.slotWeights[ i ] >> 24 );
		}
		// The status byte goes to the per-index flags array, separate from the record's own flags.
		flags[ index ] = item.status;
		int p = index * 36;
		// The code text occupies bytes 0..15 of the 36-byte block and the plain text bytes 16..31.
		writeName( item.codeText, codeData, p );
		writePlainName( item.nameText, codeData, p + 16 );
		// Only bits 16..31 of price and priceExtra are kept. buildItem rebuilds them with the low
		// 16 bits zero, so 196,650 reads back as 196,608.
		codeData[ p + 32 ] = (byte) ( item.price >> 16 );
		codeData[ p + 33 ] = (byte) ( item.price >> 24 );
		codeData[ p + 34 ] = (byte) ( item.priceExtra >> 16 );
		codeData[ p + 35 ] = (byte) ( item.priceExtra >> 24 );
		// The four ints are written little-endian, in the same order buildItem reads them.
		p = index * 16;
		valueData[ p++ ] = (byte) item.qty;
		valueData[ p++ ] = (byte) ( item.qty >> 8 );
		valueData[ p++ ] = (byte) ( item.qty >> 16 );
		valueData[ p++ ] = (byte) ( item.qty >> 24 );
		valueData[ p++ ] = (byte) item.qtyExtra;
		valueData[ p++ ] = (byte) ( item.qtyExtra >> 8 );
		valueData[ p++ ] = (byte) ( item.qtyExtra >> 16 );
		valueData[ p++ ] = (byte) ( item.qtyExtra >> 24 );
		valueData[ p++ ] = (byte) item.extraS;
		valueData[ p++ ] = (byte) ( item.extraS >> 8 );
		valueData[ p++ ] = (byte) ( item.extraS >> 16 );
		valueData[ p++ ] = (byte) ( item.extraS >> 24 );
		valueData[ p++ ] = (byte) item.extraT;
		valueData[ p++ ] = (byte) ( item.extraT >> 8 );
		valueData[ p++ ] = (byte) ( item.extraT >> 16 );
		valueData[ p ] = (byte) ( item.extraT >> 24 );
		// Memory-only lists are never linked, so their chains stay empty.
		if ( !memoryOnly )
			linkRecord( r );
	}

	// marks enabled records reachable from disabled records through their parent ids
	private final void markReachable() {
		byte[] values = valueData;
		if ( needsRefresh && recordTotal != 0 ) {
			if ( flags != null && values != null ) {
				for ( int i = 0; i < recordTotal; i++ )
					records[ i ].visited = false;
				for ( int i = 0; i < recordTotal; i++ ) {
					GoodsRecord r = records[ i ];
					if ( ( flags[ r.index ] & 1 ) == 0 ) {
						int p = r.index * 16 + 4;
						int parent = ( values[ p ] & 0xFF ) | ( ( values[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( values[ p + 2 ] << 16 ) & 0xFF0000 ) | ( values[ p + 3 ] << 24 );
						while ( parent != 0 ) {
							GoodsRecord up = findRecord( parent );
							if ( up == null || up.visited )
								break;
							if ( ( flags[ up.index ] & 1 ) == 0 )
								break;
							up.visited = true;
							p = up.index * 16 + 4;
							parent = ( values[ p ] & 0xFF ) | ( ( values[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( values[ p + 2 ] << 16 ) & 0xFF0000 ) | ( values[ p + 3 ] << 24 );
						}
					}
				}
			} else {
				for ( int i = 0; i < recordTotal; i++ )
					records[ i ].visited = true;
			}
			needsRefresh = false;
		}
	}

	// adds a record to the id, barcode and code text chains
	private final void linkRecord(GoodsRecord r) {
		// Pushes the record onto the head of each chain in constant time, so later records are
		// found first. The record must not already be in a chain, which is why addItem unlinks
		// before storeItem.
		int idx = r.index;
		int bucket = r.code & 0x3FF;
		r.nextInBucket = bucketHeadById[ bucket ];
		bucketHeadById[ bucket ] = idx;
		if ( r.wideCode != 0L ) {
			int b = (int) ( r.wideCode & 0xFFL );
			r.nextByCode = bucketHeadByCode[ b ];
			bucketHeadByCode[ b ] = idx;
		}
		if ( codeData != null ) {
			int p = idx * 36;
			if ( codeData[ p ] != 0 ) {
				// The same hash as in unlinkRecord and findByCodeText. All three must change
				// together, or lookups will miss records.
				int h = ( codeData[ p ] ^ codeData[ p + 1 ] ^ codeData[ p + 3 ] ^ codeData[ p + 8 ] ) & 0xFF;
				r.nextByName = bucketHeadByName[ h ];
				bucketHeadByName[ h ] = idx;
			}
		}
	}

	// reads the counts and applies the pending .prt/.prts transaction files
	private final String loadFiles() {
		// An error from the counts file stops everything before any transaction file is applied.
		String s = readCounts();
		if ( s != null )
			return s;
		try {
			TreeSet<String> bag = new TreeSet<String>();
			final File storeFolder = AppState.resolveFile( AppState.tablesPath );
			for ( final String fileName : storeFolder.list() ) {
				// Only names of 12 or 13 characters are considered. An 8-character stem with .prt
				// or .prts fits exactly.
				int len = fileName.length();
				if ( len != 12 && len != 13 )
					continue;
				byte ar[] = fileName.getBytes( AppState.charset );
				for ( int i = 0; i < ar.length; i++ )
					ar[ i ] |= 0x20;
				if ( ar[ 8 ] != '.' || ar[ 9 ] != 'p' || ar[ 10 ] != 'r' || ar[ 11 ] != 't' )
					continue;
				if ( ar.length == 13 && ar[ 12 ] != 's' )
					continue;
				// The TreeSet orders the names, so the files are applied in name order.
				bag.add( fileName );
			}

			// A file that fails to read is skipped, and its message is kept while later files are
			// still applied. The last message set is returned.
			for ( final String trxName : bag ) {
				TransactionLog ev = new TransactionLog();
				final String response = ev.readExisting( new File( storeFolder, trxName ) );
				if ( response == null ) {
					ev.applyTo( this, false, statA, statB );
				} else {
					s = response;
				}
				// Processed files are moved away only when not stopped. A failed move overrides
				// any earlier message.
				if ( !AppState.stopped ) {
					final String rem = Spooler.moveProcessed( trxName );
					if ( rem != null ) {
						s = rem;
					}
				}
			}
		} catch (Exception ex) {
			s = FileUtils.errorText( ex );
		}
		return s;
	}

	// long numeric codes are stored as 0xBB followed by pairs of digits (digit + 1 per nibble)
	static final boolean writeName(String s, byte[] dst, int offset) {
		// Text under 16 bytes is stored as is. Longer text must be all digits and is packed after
		// the marker byte, two digits per byte with digit plus 1 in each nibble, so a zero nibble
		// marks the end. "12345678901234567" starts with 0x23, 0x45 and so on.
		for ( int i = 0; i < 16; i++ )
			dst[ offset + i ] = 0;
		if ( s != null && !s.isEmpty() ) {
			byte[] ar = s.getBytes( AppState.charset );
			if ( ar.length < 16 ) {
				for ( int i = 0; i < ar.length; i++ )
					dst[ offset + i ] = ar[ i ];
			} else {
				int p = offset;
				dst[ p++ ] = -69;
				// At most 10 bytes of pairs fit, so only the first 20 digits are kept. An odd
				// count such as 17 gives 9 pairs, the last with an empty low nibble.
				int pairs = ar.length > 20 ? 10 : ( ar.length + 1 ) / 2;
				int k = 0;
				while ( pairs > 0 ) {
					if ( ar[ k ] < '0' || ar[ k ] > '9' )
						return false;
					int k1 = k + 1;
					if ( k1 < ar.length && ar[ k1 ] != 0 && ( ar[ k1 ] < '0' || ar[ k1 ] > '9' ) )
						return false;
					dst[ p ] = (byte) ( ( ar[ k ] - '0' + 1 ) << 4 );
					if ( k1 < ar.length && ar[ k1 ] != 0 )
						dst[ p ] = (byte) ( ( ar[ k1 ] - '0' + 1 ) | dst[ p ] );
					pairs--;
					p++;
					k += 2;
				}
			}
		}
		return true;
	}

	static final String readName(byte[] src, int offset) {
		// Undoes writeName: each non-zero nibble minus 1 plus '0' (48) gives a digit, which is why
		// 47 is added. 0x23 yields "12". Fifteen packed bytes give at most 30 digits, within the
		// 32-byte buffer.
		if ( src[ offset ] == -69 ) {
			byte[] digits = new byte[ 32 ];
			int n = 0;
			for ( int k = 1; k < 16; k++ ) {
				int p = offset + k;
				digits[ n ] = (byte) ( ( src[ p ] >> 4 ) & 0xF );
				if ( digits[ n ] == 0 )
					break;
				digits[ n ] += 47;
				n++;
				digits[ n ] = (byte) ( src[ p ] & 0xF );
				if ( digits[ n ] == 0 )
					break;
				digits[ n ] += 47;
				n++;
			}
			if ( n == 0 )
				return "";
			return new String( digits, 0, n, AppState.charset );
		}
		int len;
		for ( len = 0; len < 16 && src[ offset + len ] != 0; len++ ) {
		}
		if ( len == 0 )
			return "";
		return new String( src, offset, len, AppState.charset );
	}

	static final String readPlainName(byte[] src, int offset) {
		// Reads up to the first zero byte or 16 bytes, whichever comes first.
		int len;
		for ( len = 0; len < 16 && src[ offset + len ] != 0; len++ ) {
		}
		if ( len == 0 )
			return "";
		return new String( src, offset, len, AppState.charset );
	}

	/**
	 * An id of 1000000 or more asks for an id to be chosen. The item is matched against existing
	 * records by barcode, then by code text, and takes the match's id or nextId. A smaller id is
	 * kept as given, and nextId is moved past it. A match with differing data is rewritten in
	 * place. Otherwise the item is appended. Returns the id used.
	 */
	private final int addItem(GoodsItem item) {
		boolean memOnly = memoryOnly;
		GoodsItem existing;
		int id;
		if ( !memOnly && item.id >= 1000000 ) {
			if ( nextId == 0 ) {
				for ( int i = 0; i < recordTotal; i++ ) {
					if ( records[ i ].code >= nextId )
						nextId = records[ i ].code + 1;
				}
				// An empty catalogue starts numbering at 1000.
				if ( nextId == 0 )
					nextId = 1000;
			}
			if ( item.code > 0L ) {
				existing = findByCode( item.code );
				// A barcode below 1000000 that already belongs to a record is removed from the new
				// item and not used to match it, so only the code text can still find a match.
				if ( existing != null && item.code < 1000000L ) {
					item.code = 0L;
					existing = null;
				}
			} else {
				existing = null;
			}
			if ( existing == null && item.codeText != null )
				existing = findByCodeText( item.codeText );
			if ( existing == null )
				id = nextId++;
			else
				id = existing.id;
		} else {
			if ( nextId != 0 && item.id >= nextId )
				nextId = item.id + 1;
			if ( !memOnly )
				existing = findById( item.id );
			else
				existing = null;
			id = item.id;
		}
		// Resets the visible list to record order, so that setting activeCount to recordTotal
		// below shows every record.
		if ( !memoryOnly )
			clearFilter();
		if ( existing != null ) {
			// An unchanged item leaves the record as it is, and dirty stays clear.
			if ( !DocEditor.itemsDiffer( item, existing ) )
				return id;
			int index;
			for ( index = bucketHeadById[ id & 0x3FF ]; index >= 0; index = records[ index ].nextInBucket ) {
				if ( records[ index ].code == id )
					break;
			}
			if ( index < 0 )
				return id;
			// Sections missing from the file are created here before storeItem writes into them.
			if ( flags == null )
				flags = new byte[ recordTotal ];
			if ( codeData == null )
				codeData = new byte[ recordTotal * 36 ];
			if ( valueData == null )
				valueData = new byte[ recordTotal * 16 ];
			unlinkRecord( index );
			storeItem( index, id, item );
			return id;
		}
		// When full, every record array and every byte array is grown by 100 slots. The new slots
		// get GoodsRecord objects whose index equals their position, and the visible array holds
		// the same objects.
		if ( records == null || records.length == recordTotal ) {
			// create new copies with room for 100 records more
			GoodsRecord[] newRecords = new GoodsRecord[ recordTotal + 100 ];
			for ( int i = 0; i < recordTotal; i++ )
				newRecords[ i ] = records[ i ];
			records = newRecords;
			visibleRecords = new GoodsRecord[ recordTotal + 100 ];
			for ( int i = 0; i < recordTotal; i++ )
				visibleRecords[ i ] = records[ i ];
			spareRecords = new GoodsRecord[ recordTotal + 100 ];
			for ( int j = recordTotal; j < recordTotal + 100; j++ ) {
				records[ j ] = visibleRecords[ j ] = new GoodsRecord();
				records[ j ].index = j;
				records[ j ].count = 0;
			}
			byte[] newFlags = new byte[ recordTotal + 100 ];
			if ( flags != null )
				System.arraycopy( flags, 0, newFlags, 0, recordTotal );
			flags = newFlags;
			byte[] newCodeData = new byte[ ( recordTotal + 100 ) * 36 ];
			if ( codeData != null )
				System.arraycopy( codeData, 0, newCodeData, 0, recordTotal * 36 );
			codeData = newCodeData;
			byte[] newValueData = new byte[ ( recordTotal + 100 ) * 16 ];
			if ( valueData != null )
				System.arraycopy( valueData, 0, newValueData, 0, recordTotal * 16 );
			valueData = newValueData;
		}
		// The new record goes at position recordTotal, and the whole list becomes visible.
		storeItem( recordTotal, id, item );
		activeCount = ++recordTotal;
		return id;
	}

	// takes names and barcodes from the current catalogue
	final void reloadFromBase() {
		// Applies only to read-only lists. Each id takes its barcode and name from
		// AppState.profileStore. Ids the template lacks get the s_artnotinlist text, placed after
		// a copy of the template heap. The list is then sorted by id ascending.
		if ( !readOnly || recordTotal == 0 )
			return;
		GoodsList templateList = AppState.profileStore;
		byte[] ar = AppState.getString2( R.string.s_artnotinlist ).getBytes( AppState.charset );
		short nameLen = (short) ar.length;
		if ( nameLen > 255 )
			nameLen = 255;
		int dataPos;
		// The template heap is copied whole, so the template's dataOffset values stay valid in
		// this list.
		if ( templateList.recordTotal != 0 ) {
			dataPos = templateList.nameData.length;
			nameData = new byte[ dataPos + nameLen ];
			System.arraycopy( templateList.nameData, 0, nameData, 0, templateList.nameData.length );
		} else {
			dataPos = 0;
		}
		System.arraycopy( ar, 0, nameData, dataPos, ar.length );
		spareRecords = new GoodsRecord[ recordTotal ];
		visibleRecords = new GoodsRecord[ recordTotal ];
		for ( int i = 0; i < recordTotal; i++ ) {
			GoodsRecord r = templateList.findRecord( records[ i ].code );
			if ( r != null ) {
				records[ i ].wideCode = r.wideCode;
				records[ i ].nameLength = r.nameLength;
				records[ i ].dataOffset = r.dataOffset;
			} else {
				records[ i ].nameLength = nameLen;
				records[ i ].dataOffset = dataPos;
			}
			visibleRecords[ i ] = records[ i ];
		}
		activeCount = recordTotal;
		sortRecords( 0 );
	}

	final boolean applyFilter(String term, int mode, boolean skipBarred, int groupFilter, int typeFilter, boolean enabledOnly) {
		if ( recordTotal == 0 )
			return false;
		// Barred records are never skipped while AppState.stopped is set. Returns false for an
		// empty list or when nothing matches.
		boolean skip = AppState.stopped ? false : skipBarred;
		return sorter.applyFilter( this, term, mode, skip, groupFilter, typeFilter, enabledOnly );
	}

	// all records with this barcode (or id), chained through next
	final GoodsItem findByCode(long code) {
		// The id chain is tried first whenever the code fits in an int. The barcode chain is
		// searched only when no id matches. Each new match points its next at the previous one, so
		// the returned head is the last match in chain order.
		if ( recordTotal == 0 )
			return null;
		GoodsItem found = null;
		GoodsItem prev = null;
		// The bounds are exclusive, so Integer.MAX_VALUE and MIN_VALUE are searched only as
		// barcodes.
		if ( code < 2147483647L && code > -2147483648L ) {
			for ( int index = bucketHeadById[ (int) code & 0x3FF ]; index >= 0; index = records[ index ].nextInBucket ) {
				if ( records[ index ].code == code ) {
					found = buildItem( index );
					if ( prev != null )
						found.next = prev;
					prev = found;
				}
			}
			if ( found != null )
				return found;
		}
		try {
			for ( int index = bucketHeadByCode[ (int) ( 0xFFL & code ) ]; index >= 0; index = records[ index ].nextByCode ) {
				if ( records[ index ].wideCode == code ) {
					found = buildItem( index );
					if ( prev != null )
						found.next = prev;
					prev = found;
				}
			}
			return found;
		} catch (Exception ex) {
			return null;
		}
	}

	final GoodsItem findByCodeText(String s) {
		// All-digit text is first tried as an id or barcode. It then becomes a key for the
		// code-text chain: packed like writeName for 16 or more digits, raw bytes otherwise. The
		// 16-byte key must equal a record's code field exactly. Any exception yields null. "12345"
		// tries findByCode(12345), then the key "12345" padded with zeros.
		if ( recordTotal == 0 )
			return null;
		try {
			if ( s != null && !s.isEmpty() ) {
				byte[] key;
				if ( s.matches( "\\d+" ) ) {
					// More than 20 digits can never have been stored by writeName.
					if ( s.length() > 20 )
						return null;
					long value;
					try {
						// 19- and 20-digit values can overflow a long. They then skip the numeric
						// lookup and go only to the packed key.
						value = Long.valueOf( s );
					} catch (NumberFormatException ex) {
						value = -1L;
					}
					if ( value > 0L ) {
						GoodsItem item = findByCode( value );
						if ( item != null )
							return item;
					}
					if ( s.length() >= 16 ) {
						byte[] ar = s.getBytes( AppState.charset );
						if ( ar.length > 20 )
							return null;
						key = new byte[ 16 ];
						key[ 0 ] = -69;
						int p = 1;
						// Packs the digits like writeName: an even position fills the high nibble,
						// an odd one the low nibble. 20 digits fill the marker plus 10 bytes.
						for ( int k = 0; k < ar.length; k++ ) {
							if ( ( k & 1 ) == 0 ) {
								key[ p ] = (byte) ( ( ar[ k ] - '0' + 1 ) << 4 );
							} else {
								key[ p ] |= (byte) ( ar[ k ] - '0' + 1 );
								p++;
							}
						}
					} else {
						key = null;
					}
				} else {
					key = null;
				}
				if ( codeData == null )
					return null;
				if ( key == null ) {
					// Non-numeric text of 16 or more characters cannot be stored unpacked, so
					// nothing can match it.
					if ( s.length() >= 16 )
						return null;
					byte[] ar = s.getBytes( AppState.charset );
					if ( ar.length >= 16 )
						return null;
					key = new byte[ 16 ];
					for ( int k = 0; k < ar.length; k++ )
						key[ k ] = ar[ k ];
				}
				// The chain is hashed from key bytes 0, 1, 3 and 8, as in linkRecord.
				for ( int index = bucketHeadByName[ ( key[ 0 ] ^ key[ 1 ] ^ key[ 3 ] ^ key[ 8 ] ) & 0xFF ]; index >= 0; index = records[ index ].nextByName ) {
					int p = index * 36;
					int k;
					for ( k = 0; k < 16 && key[ k ] == codeData[ p + k ]; k++ ) {
					}
					if ( k == 16 )
						return buildItem( index );
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Walks the id chain and builds the first record whose code equals id. Returns null when none
	 * matches or on any error.
	 */
	final GoodsItem findById(int id) {
		if ( recordTotal == 0 )
			return null;
		try {
			for ( int index = bucketHeadById[ id & 0x3FF ]; index >= 0; index = records[ index ].nextInBucket ) {
				if ( records[ index ].code == id )
					return buildItem( index );
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns null for an index outside 0..recordTotal-1, or when unpacking throws. A read-only
	 * list fills only id, barcode, name, stock (as wideCode), count (as altCode) and nextByName,
	 * which adjustRecord uses there as a second counter, as qty.
	 */
	final GoodsItem buildItem(int index) {
		GoodsItem item = new GoodsItem();
		if ( index < 0 )
			return null;
		int tab;
		try {
			if ( index >= recordTotal )
				return null;

			item.next = null;
			GoodsRecord g = records[ index ];
			if ( readOnly ) {
				item.id = g.code;
				item.code = g.wideCode;
				if ( g.nameLength != 0 )
					item.name = new String( nameData, g.dataOffset, g.nameLength, AppState.charset );
				else
					item.name = "";
				item.wideCode = g.stock;
				item.altCode = g.count;
				item.qty = g.nextByName;
				return item;
			}
			item.id = g.code;
			item.code = g.wideCode;
			item.wideCode = g.stock;
			item.altCode = g.count;
			item.enabled = ( g.flags & 1 ) != 0;
			item.kind = (byte) ( ( g.flags >> 1 ) & 7 );
			item.group = (byte) ( ( g.flags >> 4 ) & 0xF );
			int offset = g.dataOffset + g.nameLength;
			if ( g.nameLength != 0 )
				item.name = new String( nameData, g.dataOffset, g.nameLength, AppState.charset );
			else
				item.name = "";

			for ( int i = 0; i < g.slotCount; i++ ) {
				int b = nameData[ offset ] & 0xF;
				// Rebuilds the value from the high byte and the upper nibble of the low byte.
				// Bytes 0xC0 | slot and 0x5D give 1500. A set top bit makes the value negative,
				// and then the low 11 bits times 5 are used: 1000 becomes 5000.
				item.slotValues[ b ] = ( nameData[ offset + 1 ] << 4 ) | ( ( nameData[ offset ] >> 4 ) & 0xF );
				if ( item.slotValues[ b ] < 0 )
					item.slotValues[ b ] = ( item.slotValues[ b ] & 0x7FF ) * 5;
				offset += 2;
			}
			// Clamped to the 16 entries of the item arrays, and the clamp is written back to the
			// record.
			if ( g.kindCount > 16 )
				g.kindCount = 16;
			for ( int i = 0; i < g.kindCount; i++ ) {
				int v = nameData[ offset++ ] & 0xFF;
				v |= ( nameData[ offset++ ] << 8 ) & 0xFF00;
				v |= ( nameData[ offset++ ] << 16 ) & 0xFF0000;
				v |= ( nameData[ offset++ ] << 24 );
				item.slotIds[ i ] = v;
				v = nameData[ offset++ ] & 0xFF;
				v |= ( nameData[ offset++ ] << 8 ) & 0xFF00;
				v |= ( nameData[ offset++ ] << 16 ) & 0xFF0000;
				v |= ( nameData[ offset++ ] << 24 );
				item.slotWeights[ i ] = v;
			}
			item.status = ( flags != null ) ? flags[ index ] : 0;

			if ( codeData != null ) {
				offset = index * 36;
				item.codeText = readName( codeData, offset );
				item.nameText = readPlainName( codeData, offset + 16 );
				// Only the upper 16 bits of the prices are stored, so the lower bits come back as
				// zero.
				item.price = ( codeData[ offset + 32 ] << 16 ) & 0xFF0000;
				item.price |= codeData[ offset + 33 ] << 24;
				item.priceExtra = ( codeData[ offset + 34 ] << 16 ) & 0xFF0000;
				item.priceExtra |= codeData[ offset + 35 ] << 24;
			} else {
				item.codeText = "";
				item.nameText = "";
				item.price = 0;
				item.priceExtra = 0;
			}

			if ( valueData != null ) {
				offset = index * 16;
				item.qty = valueData[ offset++ ] & 0xFF;
				item.qty |= ( valueData[ offset++ ] << 8 ) & 0xFF00;
				item.qty |= ( valueData[ offset++ ] << 16 ) & 0xFF0000;
				item.qty |= ( valueData[ offset++ ] << 24 );
				item.qtyExtra = valueData[ offset++ ] & 0xFF;
				item.qtyExtra |= ( valueData[ offset++ ] << 8 ) & 0xFF00;
				item.qtyExtra |= ( valueData[ offset++ ] << 16 ) & 0xFF0000;
				item.qtyExtra |= ( valueData[ offset++ ] << 24 );
				item.extraS = valueData[ offset++ ] & 0xFF;
				item.extraS |= ( valueData[ offset++ ] << 8 ) & 0xFF00;
				item.extraS |= ( valueData[ offset++ ] << 16 ) & 0xFF0000;
				item.extraS |= ( valueData[ offset++ ] << 24 );
				item.extraT = valueData[ offset++ ] & 0xFF;
				item.extraT |= ( valueData[ offset++ ] << 8 ) & 0xFF00;
				item.extraT |= ( valueData[ offset++ ] << 16 ) & 0xFF0000;
				item.extraT |= ( valueData[ offset ] << 24 );
			} else {
				// Without a value section, the four ints default to 0.
				item.extraT = 0;
				item.extraS = 0;
				item.qtyExtra = 0;
				item.qty = 0;
			}

			// Only when status bit value 2 is set and a tab follows at least one character is the
			// name cut: "Tea\tBlack" becomes "Tea". A tab at position 0 keeps the whole name.
			if ( ( item.status & 2 ) == 0 )
				return item;

			tab = item.name.indexOf( '\t' );
			if ( tab <= 0 )
				return item;
		} catch (Exception ex) {
			return null;
		}
		// the name ends at the first TAB
		try {
			item.name.substring( tab + 1 );
			item.name = item.name.substring( 0, tab );
		} catch (Exception ignored) {
		}
		return item;
	}

	/**
	 * The adapter reads this list's visibleRecords and activeCount live, so filters and sorts show
	 * up without a new adapter.
	 */
	ItemAdapter createAdapter() {
		return new ItemAdapter();
	}

	// returns how many items are in the catalogue
	final int size() {
		return recordTotal;
	}

	/**
	 * A read-only list always returns countIfNotFound. Otherwise the result is the record's count,
	 * or 0 for an unknown id.
	 */
	final int getRecordValue(int id, int countIfNotFound) {
		if ( readOnly )
			return countIfNotFound;
		for ( int index = bucketHeadById[ id & 0x3FF ]; index >= 0; index = records[ index ].nextInBucket ) {
			if ( records[ index ].code == id )
				return records[ index ].count;
		}
		return 0;
	}

	final int getActiveCount() {
		return activeCount;
	}

	final File getDirectory() {
		return AppState.resolveFile( AppState.tablesPath );
	}

	/**
	 * True while the local tables folder holds no catalogue file, so the list is only the starter
	 * item that loadGoods makes up; journals written against it are not kept.
	 */
	final boolean isTestMode() {
		File dir = getDirectory();
		return !AppState.stopped && !new File( dir, "LocalGoods.Pgl" ).exists() && !new File( dir, "Goods.Pgl" ).exists();
	}

	// ids of the records in group 13, sorted by name
	final int[] findFlaggedCodes() {
		// Collects the record indexes whose group nibble equals 13, sorts them by collated name
		// and maps them to ids. Returns null for an empty list or when no record matches.
		int max = recordTotal;
		if ( max == 0 ) {
			return null;
		}
		int[] parentIds = new int[ max ];
		int flaggedCount = 0;
		for ( int i = 0; i < recordTotal; i++ ) {
			if ( ( ( records[ i ].flags >> 4 ) & 0xF ) == unspecified ) {
				parentIds[ flaggedCount++ ] = i;
			}
		}
		if ( flaggedCount == 0 )
			return null;
		sortByName( parentIds, flaggedCount, true );
		int codes[] = new int[ flaggedCount ];
		for ( int i = 0; i < flaggedCount; i++ )
			codes[ i ] = records[ parentIds[ i ] ].code;
		return codes;
	}

	// which of the 16 groups are used
	final boolean[] flagsByType() {
		// Sets the entry for the group nibble of each record, 0..15. Entries stay false for groups
		// no record uses.
		boolean[] typeFlags = new boolean[ 16 ];
		for ( int i = 0; i < 16; i++ )
			typeFlags[ i ] = false;
		for ( int i = 0; i < recordTotal; i++ )
			typeFlags[ ( records[ i ].flags >> 4 ) & 0xF ] = true;
		return typeFlags;
	}

	final void clearIndex() {
		// Sets every chain head to -1. Each record must then be linked again before lookups can
		// find it.
		Arrays.fill( bucketHeadById, -1 );
		Arrays.fill( bucketHeadByCode, -1 );
		Arrays.fill( bucketHeadByName, -1 );
	}

	// true when the barcode is used as an id or by a record other than id
	final boolean hasDuplicate(long code, int id) {
		// A barcode equal to the item's own id is never a duplicate. For code 5000 and id 42, the
		// result is true if a record has id 5000, or if a record other than 42 has barcode 5000.
		if ( code == id )
			return false;
		if ( code < Integer.MAX_VALUE && code > Integer.MIN_VALUE ) {
			for ( int index = bucketHeadById[ (int) ( code & 0x3FF ) ]; index >= 0; index = records[ index ].nextInBucket ) {
				if ( records[ index ].code == code )
					return true;
			}
		}
		for ( int index = bucketHeadByCode[ (int) ( code & 0xFF ) ]; index >= 0; index = records[ index ].nextByCode ) {
			if ( records[ index ].wideCode == code && records[ index ].code != id )
				return true;
		}
		return false;
	}

	final boolean containsVisible(int id) {
		// Scans only the currently visible records, in display order.
		for ( int i = 0; i < activeCount; i++ ) {
			if ( visibleRecords[ i ].code == id )
				return true;
		}
		return false;
	}

	final boolean isBusy() {
		return false;
	}

	final String loadGoods() {
		// When not stopped, LocalGoods.Pgl is preferred over Goods.Pgl. When stopped, Goods.Pgl is
		// preferred, and falling back to LocalGoods.Pgl deletes the counts file and marks the list
		// local. Layout: 20-byte header, 24-byte directory entries, a length-prefixed heap, then
		// the flags, code and value sections, each length-prefixed, with 0 meaning absent.
		FileInputStream inputStream = null;
		try {
			loaded = false;
			clearIndex();
			File f;
			if ( !AppState.stopped ) {
				f = new File( AppState.resolveFile( AppState.tablesPath ), "LocalGoods.Pgl" );
				if ( !f.exists() )
					f = new File( AppState.resolveFile( AppState.tablesPath ), "Goods.Pgl" );
			} else {
				f = new File( AppState.resolveFile( AppState.tablesPath ), "Goods.Pgl" );
				if ( !f.exists() ) {
					f = new File( AppState.resolveFile( AppState.tablesPath ), "LocalGoods.Pgl" );
					if ( f.exists() ) {
						// With the counts file gone and usesLocalFile set, readCounts finds
						// nothing to apply.
						new File( AppState.resolveFile( AppState.tablesPath ), "G_Qnty.Cdf" ).delete();
						usesLocalFile = true;
						AppState.cloudClient.running = true;
					}
				}
			}
			// With no file, one starter item is added. In an empty list addItem gives it id 1000,
			// its wideCode 100 becomes the record's stock, and adjustRecord then adds 100000 to
			// its count.
			if ( !f.exists() ) {
				GoodsItem item = new GoodsItem();
				item.id = 1000000;
				item.name = AppState.getString2( R.string.empty_gl_new_name );
				item.wideCode = 100L;
				adjustRecord( addItem( item ), 100000, 0L );
				usesLocalFile = true;
				return null;
			}
			checksum = FileUtils.fileChecksum( f );
			inputStream = new FileInputStream( f );

			// An empty file counts as a valid, empty catalogue.
			if ( inputStream.available() == 0 ) {
				inputStream.close();
				return null;
			}
			if ( inputStream.available() < 20 ) {
				throw new Exception( AppState.getString2( R.string.e_readgl ) );
			}
			ByteBuffer bbuf = ByteBuffer.allocate( 20 );
			inputStream.read( bbuf.array() );
			bbuf.order( ByteOrder.LITTLE_ENDIAN );
			// The markers, the value 1024 and version 1 must match the header saveGoods writes.
			if ( bbuf.get() != 77 || bbuf.get() != 80 || bbuf.getShort() != 1024 || bbuf.getShort() != 1 ) {
				throw new Exception( AppState.getString2( R.string.e_readgl ) );
			}

			bbuf.getShort();  // reserved
			stamp = bbuf.getLong();
			if ( stamp == 0L )
				stamp = FileUtils.timestampFor( checksum );
			// The header field holds the directory size in bytes and must be a multiple of 24. For
			// example, 4800 bytes means 200 records.
			recordTotal = bbuf.getInt();
			if ( recordTotal % 24 != 0 || inputStream.available() < recordTotal ) {
				throw new Exception( AppState.getString2( R.string.e_readgl ) );
			}
			byte[] ar = new byte[ recordTotal ];
			inputStream.read( ar );
			recordTotal /= 24;
			activeCount = recordTotal;
			records = new GoodsRecord[ recordTotal ];
			spareRecords = new GoodsRecord[ recordTotal ];
			visibleRecords = new GoodsRecord[ recordTotal ];

			int overallLength = 0;
			int offset = 0;
			for ( int j = 0; j < recordTotal; j++ ) {
				GoodsRecord r = new GoodsRecord();
				records[ j ] = r;
				visibleRecords[ j ] = r;
				r.index = j;
				r.code = ( ar[ offset++ ] & 0xFF );
				r.code |= ( ( ar[ offset++ ] << 8 ) & 0xFF00 );
				r.code |= ( ( ar[ offset++ ] << 16 ) & 0xFF0000 );
				r.code |= ( ar[ offset++ ] << 24 );

				// The low four bytes are masked as a long, so a high bit in byte 3 does not
				// sign-extend into the upper half.
				long low = ( ar[ offset++ ] & 0xFF ) | ( ( ar[ offset++ ] << 8 ) & 0xFF00 ) | ( ( ar[ offset++ ] << 16 ) & 0xFF0000 ) | ( ( ar[ offset++ ] << 24 ) & 0xFF000000L );
				int high = ( ar[ offset++ ] & 0xFF ) | ( ( ar[ offset++ ] << 8 ) & 0xFF00 ) | ( ( ar[ offset++ ] << 16 ) & 0xFF0000 ) | ( ar[ offset++ ] << 24 );
				r.wideCode = low | ( (long) high << 32 );

				r.stock = ( ar[ offset++ ] & 0xFF );
				r.stock |= ( ( ar[ offset++ ] << 8 ) & 0xFF00 );
				r.stock |= ( ( ar[ offset++ ] << 16 ) & 0xFF0000 );
				r.stock |= ( ( ar[ offset++ ] << 24 ) );
				r.count = ( ar[ offset++ ] & 0xFF );
				r.count |= ( ( ar[ offset++ ] << 8 ) & 0xFF00 );
				r.count |= ( ( ar[ offset++ ] << 16 ) & 0xFF0000 );
				r.count |= ( ( ar[ offset++ ] << 24 ) );
				r.flags = ar[ offset++ ];
				r.nameLength = (short) ( ar[ offset++ ] & 0xFF );
				r.kindCount = ar[ offset++ ];
				r.slotCount = ar[ offset++ ];
				// Regions are laid out back to back in record order. A record with a 10-byte name,
				// 8 slots and 8 pairs takes 10 + 16 + 64 = 90 bytes, so the next one starts 90
				// bytes later.
				r.dataOffset = overallLength;
				overallLength += r.nameLength + r.slotCount * 2 + r.kindCount * 8;
			}

			// The heap's own 4-byte length field must follow the directory, and it must equal the
			// sum computed above.
			if ( inputStream.available() < overallLength + 4 ) {
				throw new Exception( AppState.getString2( R.string.e_readgl ) );
			}
			ByteBuffer sizeBuf = ByteBuffer.allocate( 4 );
			inputStream.read( sizeBuf.array() );
			sizeBuf.order( ByteOrder.LITTLE_ENDIAN );
			if ( sizeBuf.getInt() != overallLength ) {
				throw new Exception( AppState.getString2( R.string.e_readgl ) );
			}
			nameData = new byte[ overallLength ];
			inputStream.read( nameData );

			// Each trailing section may be missing or have length 0. Its array is then null, and
			// buildItem falls back to defaults.
			flags = null;
			codeData = null;
			valueData = null;
			if ( inputStream.available() >= 4 ) {
				( (Buffer) sizeBuf ).position( 0 );
				inputStream.read( sizeBuf.array() );
				int size = sizeBuf.getInt();
				if ( size != 0 ) {
					if ( size != recordTotal ) {
						throw new Exception( AppState.getString2( R.string.e_readgl ) );
					}
					flags = new byte[ recordTotal ];
					inputStream.read( flags );
				}
			}
			if ( inputStream.available() >= 4 ) {
				( (Buffer) sizeBuf ).position( 0 );
				inputStream.read( sizeBuf.array() );
				int size = sizeBuf.getInt();
				if ( size != 0 ) {
					if ( size != recordTotal * 36 ) {
						throw new Exception( AppState.getString2( R.string.e_readgl ) );
					}
					codeData = new byte[ recordTotal * 36 ];
					inputStream.read( codeData );
				}
			}
			if ( inputStream.available() >= 4 ) {
				( (Buffer) sizeBuf ).position( 0 );
				inputStream.read( sizeBuf.array() );
				int size = sizeBuf.getInt();
				if ( size != 0 ) {
					if ( size != recordTotal * 16 ) {
						throw new Exception( AppState.getString2( R.string.e_readgl ) );
					}
					valueData = new byte[ recordTotal * 16 ];
					inputStream.read( valueData );
				}
			}
			inputStream.close();

			// Linking waits until codeData is read, because the code-text chain hashes bytes from
			// it.
			for ( int i = 0; i < recordTotal; i++ )
				linkRecord( records[ i ] );
			return null;
		} catch (Exception ex) {
			// On failure the list is empty, and loaded is set so that saveGoods will not overwrite
			// the file that failed to read.
			recordTotal = 0;
			loaded = true;
			if ( inputStream != null )
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			String s = AppState.getString2( R.string.e_readgl );
			String reason = FileUtils.errorText( ex );
			if ( s.equals( reason ) )
				return s;
			return s.substring( 0, s.length() - 1 ) + " - " + reason;
		}
	}

	// keeps enabled records reachable from disabled ones and the disabled records
	final void loadTablesOnly() {
		// Keeps, in order, the records with status bit 0 set that markReachable marked as visited,
		// then every record with bit 0 clear. Other records drop out of the visible list. Nothing
		// happens without flags or valueData.
		if ( flags == null || activeCount == 0 || valueData == null )
			return;
		markReachable();

		GoodsRecord[] dst = spareRecords;
		int x1 = 0;
		for ( int i = 0; i < activeCount; i++ ) {
			if ( ( ( flags[ visibleRecords[ i ].index ] & 1 ) != 0 ) && visibleRecords[ i ].visited ) {
				dst[ x1++ ] = visibleRecords[ i ];
			}
		}
		for ( int i = 0; i < activeCount; i++ ) {
			if ( ( flags[ visibleRecords[ i ].index ] & 1 ) == 0 )
				dst[ x1++ ] = visibleRecords[ i ];
		}
		activeCount = x1;

		spareRecords = visibleRecords;
		visibleRecords = dst;
	}

	final void saveGoods() {
		// A normal list writes LocalGoods.Pgl only when it has records, is not stopped and loaded
		// without error. A memory-only list writes Goods.Pgl. The data is written to a .new file
		// first and then renamed into place.
		boolean memOnly = memoryOnly;
		String filename;
		if ( !memOnly ) {
			if ( recordTotal == 0 || AppState.stopped )
				return;
			if ( loaded )  // reading the catalogue failed
				return;
			filename = "LocalGoods.Pgl";
		} else
			filename = "Goods.Pgl";

		try {
			FileOutputStream outputStream = null;
			try {
				// The data holder is applied with true before writing. The finally block applies
				// it again with false, so the two calls stay paired even when writing fails.
				if ( AppState.dataHolder != null && !memOnly )
					AppState.dataHolder.applyTo( this, true, 0, 0 );

				File file = new File( AppState.resolveFile( AppState.tablesPath ), filename + ".new" );
				if ( file.exists() )
					file.delete();
				if ( !memoryOnly ) {
					// The save time becomes the new stamp, and the checksum is derived from it. A
					// memory-only list keeps the stamp given to prepareMemoryOnly.
					checksum = FileUtils.checksum( stamp = System.currentTimeMillis() );
				}
				outputStream = new FileOutputStream( file );

				ByteBuffer bbuf = ByteBuffer.allocate( 20 );
				bbuf.order( ByteOrder.LITTLE_ENDIAN );
				bbuf.put( (byte) 77 );
				bbuf.put( (byte) 80 );
				bbuf.putShort( (short) 1024 );
				bbuf.putShort( (short) 1 );
				bbuf.putShort( (short) 0 );  // reserved
				bbuf.putLong( stamp );
				bbuf.putInt( recordTotal * 24 );
				outputStream.write( bbuf.array() );

				// The directory uses the same 24-byte little-endian entry layout that loadGoods
				// reads.
				byte[] ndir = new byte[ recordTotal * 24 ];
				int x = 0;
				int cnt = 0;
				for ( int i = 0; i < recordTotal; i++ ) {
					GoodsRecord g = records[ i ];
					ndir[ x++ ] = (byte) g.code;
					ndir[ x++ ] = (byte) ( g.code >> 8 );
					ndir[ x++ ] = (byte) ( g.code >> 16 );
					ndir[ x++ ] = (byte) ( g.code >> 24 );

					ndir[ x++ ] = (byte) ( g.wideCode );
					ndir[ x++ ] = (byte) ( g.wideCode >> 8 );
					ndir[ x++ ] = (byte) ( g.wideCode >> 16 );
					ndir[ x++ ] = (byte) ( g.wideCode >> 24 );
					ndir[ x++ ] = (byte) ( g.wideCode >> 32 );
					ndir[ x++ ] = (byte) ( g.wideCode >> 40 );
					ndir[ x++ ] = (byte) ( g.wideCode >> 48 );
					ndir[ x++ ] = (byte) ( g.wideCode >> 56 );

					ndir[ x++ ] = (byte) ( g.stock );
					ndir[ x++ ] = (byte) ( g.stock >> 8 );
					ndir[ x++ ] = (byte) ( g.stock >> 16 );
					ndir[ x++ ] = (byte) ( g.stock >> 24 );

					ndir[ x++ ] = (byte) ( g.count );
					ndir[ x++ ] = (byte) ( g.count >> 8 );
					ndir[ x++ ] = (byte) ( g.count >> 16 );
					ndir[ x++ ] = (byte) ( g.count >> 24 );

					ndir[ x++ ] = g.flags;
					ndir[ x++ ] = (byte) g.nameLength;
					ndir[ x++ ] = g.kindCount;
					ndir[ x++ ] = g.slotCount;
					// Only the regions records point to are counted and written, one after
					// another. Space abandoned by storeItem is dropped, and the regions are
					// consecutive again on the next load.
					cnt += g.nameLength + g.slotCount * 2 + g.kindCount * 8;
				}
				outputStream.write( ndir );

				ByteBuffer sizeBuf = ByteBuffer.allocate( 4 );
				sizeBuf.order( ByteOrder.LITTLE_ENDIAN );
				sizeBuf.putInt( cnt );  // total length of names and slot data
				outputStream.write( sizeBuf.array() );
				( (Buffer) sizeBuf ).position( 0 );

				ndir = new byte[ cnt ];
				x = 0;
				for ( int i = 0; i < recordTotal; i++ ) {
					GoodsRecord g = records[ i ];
					int l = g.nameLength + g.slotCount * 2 + g.kindCount * 8;
					System.arraycopy( nameData, g.dataOffset, ndir, x, l );
					x += l;
				}
				outputStream.write( ndir );

				// Sections are cut to recordTotal entries, because the arrays may be longer after
				// growing.
				if ( flags != null ) {
					sizeBuf.putInt( recordTotal );
					outputStream.write( sizeBuf.array() );
					( (Buffer) sizeBuf ).position( 0 );
					outputStream.write( flags, 0, recordTotal );
				} else {
					sizeBuf.putInt( 0 );
					outputStream.write( sizeBuf.array() );
					( (Buffer) sizeBuf ).position( 0 );
				}

				if ( codeData != null ) {
					sizeBuf.putInt( recordTotal * 36 );
					outputStream.write( sizeBuf.array() );
					( (Buffer) sizeBuf ).position( 0 );
					outputStream.write( codeData, 0, recordTotal * 36 );
				} else {
					sizeBuf.putInt( 0 );
					outputStream.write( sizeBuf.array() );
					( (Buffer) sizeBuf ).position( 0 );
				}

				if ( valueData != null ) {
					sizeBuf.putInt( recordTotal * 16 );
					outputStream.write( sizeBuf.array() );
					( (Buffer) sizeBuf ).position( 0 );
					outputStream.write( valueData, 0, recordTotal * 16 );
				} else {
					sizeBuf.putInt( 0 );
					outputStream.write( sizeBuf.array() );
					( (Buffer) sizeBuf ).position( 0 );
				}
				outputStream.close();
				outputStream = null;

				// Any old backup is removed, the current file becomes .old (not for memory-only
				// lists), and the .new file takes the real name.
				File fOld = new File( AppState.resolveFile( AppState.tablesPath ), filename + ".old" );
				if ( fOld.exists() )
					fOld.delete();
				File fGl = new File( AppState.resolveFile( AppState.tablesPath ), filename );
				if ( !memoryOnly && fGl.exists() ) {
					fGl.renameTo( fOld );
				}
				file.renameTo( fGl );
				FileUtils.checksumApply( fGl, checksum );
			} catch (Exception ex) {
				if ( outputStream != null ) {
					try {
						outputStream.close();
					} catch (IOException ignored) {
					}
				}
				// Errors are shown in a dialog and not returned to the caller.
				MessageDialog.showError( ex );
			}
		} finally {
			if ( !memoryOnly ) {
				if ( AppState.dataHolder != null )
					AppState.dataHolder.applyTo( this, false, 0, 0 );
			}
		}
	}

	final void sortRecords(int mode) {
		// Records the mode both here and in the shared comparator. Only the first activeCount
		// entries are sorted, and the partition pass then moves records into its three groups.
		if ( recordTotal == 0 )
			return;
		RecordComparator cmptr = sorter;
		this.sortMode = mode;
		cmptr.sortMode = mode;
		cmptr.nameBytes = nameData;
		try {
			Arrays.sort( visibleRecords, 0, activeCount, cmptr );
		} catch (Exception ex) {
		}
		partitionActive();
	}

	final String refresh() {
		// Clears dirty, so that only changes made by the counts, transaction files or data holder
		// trigger a save. A loadFiles error is returned before anything else runs.
		dirty = false;

		final String s = loadFiles();
		if ( s != null ) {
			return s;
		}
		final boolean b = dirty;
		if ( AppState.dataHolder != null )
			AppState.dataHolder.applyTo( this, false, statA, statB );

		if ( !AppState.stopped && b )
			saveGoods();

		AppState2.refreshTotals();
		return null;
	}

	final String refreshSynchronized() {
		// Does the same loading under countLock but never saves. It publishes this list as
		// AppState.profileStore under saveLock.
		synchronized (countLock) {
			final String s = loadFiles();
			if ( s != null ) {
				return s;
			}
			synchronized (saveLock) {
				if ( recordTotal > 0 ) {
					if ( AppState.dataHolder != null ) {
						AppState.dataHolder.applyTo( this, false, statA, statB );
					}
				}
				AppState.profileStore = this;
			}
		}
		AppState2.refreshTotals();
		return null;
	}

	final void adjustRecord(int id, int quantity, long money) {
		// A read-only list appends ids it does not know, linking them only into the id chain and
		// growing only the records array. Money is added to stock. A positive quantity is added to
		// nextByName, and any other quantity is subtracted from count, so -3 raises count by 3.
		if ( readOnly ) {
			int bucket = id & 0x3FF;
			int index;
			for ( index = bucketHeadById[ bucket ]; index >= 0; index = records[ index ].nextInBucket )
				if ( records[ index ].code == id )
					break;
			if ( index < 0 ) {
				if ( records == null || records.length == recordTotal ) {
					// create new copy with room for 100 records more
					GoodsRecord[] newRecords = new GoodsRecord[ recordTotal + 100 ];
					for ( int i = 0; i < recordTotal; i++ )
						newRecords[ i ] = records[ i ];
					records = newRecords;
					for ( int j = recordTotal; j < recordTotal + 100; j++ ) {
						records[ j ] = new GoodsRecord();
						records[ j ].index = j;
					}
				}
				index = recordTotal++;
				records[ index ].code = id;
				GoodsRecord r = records[ index ];
				r.nextInBucket = bucketHeadById[ bucket ];
				bucketHeadById[ bucket ] = index;
			}

			GoodsRecord r = records[ index ];
			r.stock = (int) ( r.stock + money );
			// read-only catalogues use nextByName as a second counter
			if ( quantity > 0 ) {
				r.nextByName += quantity;
			} else {
				r.count -= quantity;
			}
			return;
		}
		if ( recordTotal == 0 )
			return;
		// A normal list adds the quantity to count and marks the list dirty. An unknown id is
		// ignored.
		for ( int index = bucketHeadById[ id & 0x3FF ]; index >= 0; index = records[ index ].nextInBucket ) {
			if ( records[ index ].code == id ) {
				dirty = true;
				records[ index ].count += quantity;
				return;
			}
		}
	}

	final void prepareMemoryOnly(long timestamp) {
		// Empties the chains and fixes the stamp and its checksum for a list filled only in
		// memory.
		clearIndex();
		memoryOnly = true;
		stamp = timestamp;
		checksum = FileUtils.checksum( timestamp );
	}

	final void setReadOnly() {
		// Only the id chain is emptied. Read-only adjustRecord rebuilds it as ids arrive.
		readOnly = true;
		Arrays.fill( bucketHeadById, -1 );
	}

	// a second view sharing the records and the data arrays
	final GoodsList copy() {
		// The records, data arrays and chain heads are shared, so changes made through either list
		// show in both. Only the visible and spare lists are the copy's own.
		GoodsList c = new GoodsList();
		c.clearIndex();
		c.checksum = checksum;
		c.stamp = stamp;
		c.records = records;
		c.recordTotal = recordTotal;
		c.activeCount = recordTotal;
		c.spareRecords = new GoodsRecord[ recordTotal ];
		c.visibleRecords = new GoodsRecord[ recordTotal ];
		for ( int i = 0; i < recordTotal; i++ )
			c.visibleRecords[ i ] = records[ i ];
		c.nameData = nameData;
		c.flags = flags;
		c.codeData = codeData;
		c.valueData = valueData;
		c.bucketHeadById = bucketHeadById;
		c.bucketHeadByCode = bucketHeadByCode;
		c.bucketHeadByName = bucketHeadByName;
		return c;
	}

	final int putItem(GoodsItem item) {
		boolean ro = readOnly;
		// The grouping is (not read-only and not stopped) or memoryOnly. In any other case nothing
		// is stored: an item asking for an id gets the id of a match in profileStore (read-only)
		// or in this list, and 0 otherwise.
		if ( !ro && !AppState.stopped || memoryOnly )
			return addItem( item );
		if ( item.id >= 1000000 ) {
			GoodsItem existing = null;
			GoodsList source;
			if ( ro )
				source = AppState.profileStore;
			else
				source = this;
			if ( item.code > 0L )
				existing = source.findByCode( item.code );
			if ( existing == null && item.codeText != null )
				existing = source.findByCodeText( item.codeText );
			if ( existing != null )
				return existing.id;
		}
		return 0;
	}

	/**
	 * Positions refer to visibleRecords, and each getItem builds a fresh GoodsItem.
	 */
	final class ItemAdapter extends BaseAdapter {
		/**
		 * Returns the display position of an id, or -1 if it is not visible.
		 */
		int indexOfRecord(int id) {
			for ( int i = 0; i < activeCount; i++ )
				if ( visibleRecords[ i ].code == id )
					return i;
			return -1;
		}

		@Override
		public int getCount() {
			return activeCount;
		}

		@Override
		public Object getItem(int position) {
			return buildItem( visibleRecords[ position ].index );
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	}

	private static final class RecordComparator implements Comparator<GoodsRecord> {

		/**
		 * Maps each byte value to a folded value for comparison. ASCII a..z map to A..Z. Bytes
		 * from 123 up follow the fixed assignments below. The table is static and set again by
		 * each constructor.
		 */
		private static short[] upperTable; // upper-case folding table for name search and sort
		int sortMode;
		byte[] nameBytes;

		RecordComparator() {
			upperTable = new short[ 256 ];
			for ( int j = 0; j < 97; j++ )
				upperTable[ j ] = (short) j;
			for ( int j = 97; j < 123; j++ )
				upperTable[ j ] = (short) ( j - 32 );
			for ( int j = 123; j < 165; j++ )
				upperTable[ j ] = (short) j;
			upperTable[ 165 ] = 196;
			for ( int j = 166; j < 168; j++ )
				upperTable[ j ] = (short) j;
			upperTable[ 168 ] = 199;
			upperTable[ 169 ] = 169;
			upperTable[ 170 ] = 199;
			for ( int j = 171; j < 175; j++ )
				upperTable[ j ] = (short) j;
			upperTable[ 175 ] = 204;
			upperTable[ 176 ] = 176;
			upperTable[ 177 ] = 177;
			upperTable[ 178 ] = 203;
			upperTable[ 179 ] = 203;
			upperTable[ 180 ] = 196;
			for ( int j = 181; j < 184; j++ )
				upperTable[ j ] = (short) j;
			upperTable[ 184 ] = 199;
			upperTable[ 185 ] = 185;
			upperTable[ 186 ] = 196;
			for ( int j = 187; j < 191; j++ )
				upperTable[ j ] = (short) j;
			upperTable[ 191 ] = 204;
			for ( int j = 192; j < 196; j++ )
				upperTable[ j ] = (short) j;
			for ( int j = 196; j < 198; j++ )
				upperTable[ j ] = (short) ( j + 1 );
			for ( int j = 198; j < 201; j++ )
				upperTable[ j ] = (short) ( j + 2 );
			for ( int j = 201; j < 224; j++ )
				upperTable[ j ] = (short) ( j + 4 );
			for ( int j = 224; j < 228; j++ )
				upperTable[ j ] = (short) ( j - 32 );
			for ( int j = 228; j < 230; j++ )
				upperTable[ j ] = (short) ( j + 1 - 32 );
			for ( int j = 230; j < 233; j++ )
				upperTable[ j ] = (short) ( j + 2 - 32 );
			for ( int j = 233; j < 256; j++ )
				upperTable[ j ] = (short) ( j + 4 - 32 );
		}

		boolean applyFilter(GoodsList goods, String term, int mode, boolean skipBarred, int groupFilter, int typeFilter, boolean enabledOnly) {

			GoodsRecord[] src;
			GoodsRecord[] dst;
			int cnt;

			if ( ( term == null ) || ( term.length() == 0 ) ) {

				cnt = goods.recordTotal;
				src = goods.records;
				dst = goods.visibleRecords;
				goods.filter = null;

				int count = 0;
				for ( int i = 0; i < cnt; i++ ) {
					// skipBarred drops records whose group nibble is 15. groupFilter is the group
					// plus 1, with 0 meaning any, so 3 keeps group 2. enabledOnly needs status bit
					// 0. A non-zero typeFilter must equal the int at offset 4 of the value block.
					if ( ( skipBarred && ( src[ i ].flags & 0xF0 ) == 0xF0 ) || ( ( groupFilter != 0 ) && ( ( src[ i ].flags >> 4 ) & 0xF ) != groupFilter - 1 )
					          || ( enabledOnly && ( ( goods.flags == null ) || ( ( goods.flags[ src[ i ].index ] & 1 ) == 0 ) ) ) )
						continue;
					if ( goods.valueData != null && typeFilter != 0 ) {
						int p = src[ i ].index * 16 + 4;
						if ( ( ( goods.valueData[ p ] & 0xFF ) | ( ( goods.valueData[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( goods.valueData[ p + 2 ] << 16 ) & 0xFF0000 ) | ( goods.valueData[ p + 3 ] << 24 ) ) != typeFilter )
							continue;
					}
					dst[ count++ ] = src[ i ];
				}
				goods.activeCount = count;
				if ( count == 0 )
					return false;
				if ( goods.sortMode >= 0 )
					goods.sortRecords( goods.sortMode );
				goods.partitionActive();
				return true;
			}

			// narrow the current result when the new term extends the previous one
			if ( goods.filter != null && ( goods.filterMode != mode || !term.startsWith( goods.filter ) ) ) {
				cnt = goods.recordTotal;
				src = goods.records;
			} else {
				cnt = goods.activeCount;
				src = goods.visibleRecords;
			}

			dst = goods.spareRecords;
			int cur = 0;
			int i, j, k;
			byte[] ar = term.getBytes( AppState.charset );
			int len = ar.length;
			byte[] str = new byte[ 32 ];

			switch (mode) {
			case 0: // search by id
				for ( i = 0; i < cnt; i++ ) {
					if ( ( skipBarred && ( src[ i ].flags & 0xF0 ) == 0xF0 ) || ( ( groupFilter != 0 ) && ( ( src[ i ].flags >> 4 ) & 0xF ) != groupFilter - 1 )
					          || ( enabledOnly && ( ( goods.flags == null ) || ( ( goods.flags[ src[ i ].index ] & 1 ) == 0 ) ) ) )
						continue;
					if ( goods.valueData != null && typeFilter != 0 ) {
						int p = src[ i ].index * 16 + 4;
						if ( ( ( goods.valueData[ p ] & 0xFF ) | ( ( goods.valueData[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( goods.valueData[ p + 2 ] << 16 ) & 0xFF0000 ) | ( goods.valueData[ p + 3 ] << 24 ) ) != typeFilter )
							continue;
					}
					// Digits are written least significant first, and the term is compared against
					// them backwards. Code 4512 becomes "2154", and "51" matches when end reaches
					// 2. A code of 0 produces no digits and never matches.
					int value = src[ i ].code;
					j = 0;
					while (value != 0) {
						str[ j ] = (byte) ( value % 10 + '0' );
						value /= 10;
						j++;
					}
					int end = j - 1;
					int from = j - len;
					if ( from >= 0 ) {
						while (from >= 0) {
							for ( k = 0; k < len && ar[ k ] == str[ end - k ]; k++ ) {
							}
							if ( k == len )
								break;
							from--;
							end--;
						}
						if ( from >= 0 ) {
							dst[ cur++ ] = src[ i ];
						}
					}
				}
				break;
			case 1: // search by name
			{
				byte[] nameBytes = goods.nameData;
				short[] uptab = upperTable;
				// The term is folded once. Each name is then searched for it at every offset,
				// ignoring case.
				short[] cm2 = new short[ len ];
				for ( i = 0; i < len; i++ ) {
					cm2[ i ] = uptab[ ( ar[ i ] < 0 ) ? ar[ i ] + 256 : ar[ i ] ];
				}
				for ( i = 0; i < cnt; i++ ) {
					if ( ( skipBarred && ( src[ i ].flags & 0xF0 ) == 0xF0 ) || ( ( groupFilter != 0 ) && ( ( src[ i ].flags >> 4 ) & 0xF ) != groupFilter - 1 )
					          || ( enabledOnly && ( ( goods.flags == null ) || ( ( goods.flags[ src[ i ].index ] & 1 ) == 0 ) ) ) )
						continue;
					if ( goods.valueData != null && typeFilter != 0 ) {
						int p = src[ i ].index * 16 + 4;
						if ( ( ( goods.valueData[ p ] & 0xFF ) | ( ( goods.valueData[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( goods.valueData[ p + 2 ] << 16 ) & 0xFF0000 ) | ( goods.valueData[ p + 3 ] << 24 ) ) != typeFilter )
							continue;
					}
					GoodsRecord r = src[ i ];
					// A name shorter than the term can never contain it.
					int from = r.nameLength - len;
					if ( from >= 0 ) {
						int p1 = r.dataOffset;
						while (from >= 0) {
							for ( j = 0; j < len; j++ ) {
								int c = nameBytes[ p1 + j ];
								if ( c < 0 )
									c += 256;
								if ( cm2[ j ] != uptab[ c ] )
									break;
							}
							if ( j == len )
								break;
							from--;
							p1++;
						}
						if ( from >= 0 ) {
							dst[ cur++ ] = r;
						}
					}
				}
			}
			break;
			case 2: // search by barcode
				for ( i = 0; i < cnt; i++ ) {
					if ( ( skipBarred && ( src[ i ].flags & 0xF0 ) == 0xF0 ) || ( ( groupFilter != 0 ) && ( ( src[ i ].flags >> 4 ) & 0xF ) != groupFilter - 1 )
					          || ( enabledOnly && ( ( goods.flags == null ) || ( ( goods.flags[ src[ i ].index ] & 1 ) == 0 ) ) ) )
						continue;
					if ( goods.valueData != null && typeFilter != 0 ) {
						int p = src[ i ].index * 16 + 4;
						if ( ( ( goods.valueData[ p ] & 0xFF ) | ( ( goods.valueData[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( goods.valueData[ p + 2 ] << 16 ) & 0xFF0000 ) | ( goods.valueData[ p + 3 ] << 24 ) ) != typeFilter )
							continue;
					}
					// Barcodes are searched the same way as ids, as a digit substring anywhere in
					// the number.
					long l = src[ i ].wideCode;
					j = 0;
					while (l != 0L) {
						str[ j ] = (byte) ( l % 10L + '0' );
						l /= 10L;
						j++;
					}
					int end = j - 1;
					int from = j - len;
					if ( from >= 0 ) {
						while (from >= 0) {
							for ( k = 0; k < len && ar[ k ] == str[ end - k ]; k++ ) {
							}
							if ( k == len )
								break;
							from--;
							end--;
						}
						if ( from >= 0 ) {
							dst[ cur++ ] = src[ i ];
						}
					}
				}
				break;
			case 3: // search by count, three decimals
			{
				// A count is printed with three decimals and at least five characters: 12345 gives
				// "12.345", and 7 gives "0.007". The term must match the start of that text. A
				// leading minus matches only negative counts, by their magnitude, and a comma is
				// treated as a dot.
				boolean neg = false;
				if ( ar[ 0 ] == '-' ) {
					len--;
					for ( i = 0; i < len; i++ )
						ar[ i ] = ar[ i + 1 ];
					neg = true;
				}
				for ( i = 0; i < len; i++ )
					if ( ar[ i ] == ',' )
						ar[ i ] = '.';
				for ( i = 0; i < cnt; i++ ) {
					if ( ( skipBarred && ( src[ i ].flags & 0xF0 ) == 0xF0 ) || ( ( groupFilter != 0 ) && ( ( src[ i ].flags >> 4 ) & 0xF ) != groupFilter - 1 )
					          || ( enabledOnly && ( ( goods.flags == null ) || ( ( goods.flags[ src[ i ].index ] & 1 ) == 0 ) ) ) )
						continue;
					if ( goods.valueData != null && typeFilter != 0 ) {
						int p = src[ i ].index * 16 + 4;
						if ( ( ( goods.valueData[ p ] & 0xFF ) | ( ( goods.valueData[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( goods.valueData[ p + 2 ] << 16 ) & 0xFF0000 ) | ( goods.valueData[ p + 3 ] << 24 ) ) != typeFilter )
							continue;
					}
					int value = src[ i ].count;
					if ( neg ) {
						if ( value >= 0 )
							continue;
						value = -value;
					} else if ( value < 0 )
						continue;
					j = 0;
					while (value != 0 || j < 5) {
						str[ j++ ] = (byte) ( value % 10 + '0' );
						value /= 10;
						if ( j == 3 )
							str[ j++ ] = '.';
					}
					int end = j - 1;
					if ( j - len >= 0 ) {
						for ( k = 0; k < len && ar[ k ] == str[ end - k ]; k++ ) {
						}
						if ( k == len ) {
							dst[ cur++ ] = src[ i ];
						}
					}
				}
			}
			break;
			case 4: // search by stock
			{
				for ( i = 0; i < len; i++ )
					if ( ar[ i ] == ',' )
						ar[ i ] = '.';
				// Stock is printed with at least prec digits and a dot after the last prec-2 of
				// them. With a minLevel of 2, 1234 gives "12.34" and 5 gives "0.05". The term must
				// match its start.
				int prec = AppState.minLevel + 2;
				for ( i = 0; i < cnt; i++ ) {
					if ( ( skipBarred && ( src[ i ].flags & 0xF0 ) == 0xF0 ) || ( ( groupFilter != 0 ) && ( ( src[ i ].flags >> 4 ) & 0xF ) != groupFilter - 1 )
					          || ( enabledOnly && ( ( goods.flags == null ) || ( ( goods.flags[ src[ i ].index ] & 1 ) == 0 ) ) ) )
						continue;
					if ( goods.valueData != null && typeFilter != 0 ) {
						int p = src[ i ].index * 16 + 4;
						if ( ( ( goods.valueData[ p ] & 0xFF ) | ( ( goods.valueData[ p + 1 ] << 8 ) & 0xFF00 ) | ( ( goods.valueData[ p + 2 ] << 16 ) & 0xFF0000 ) | ( goods.valueData[ p + 3 ] << 24 ) ) != typeFilter )
							continue;
					}
					int value = src[ i ].stock;
					j = 0;
					while (value != 0 || j < prec) {
						str[ j++ ] = (byte) ( value % 10 + '0' );
						value /= 10;
						if ( j == prec - 2 )
							str[ j++ ] = '.';
					}
					int end = j - 1;
					if ( j - len >= 0 ) {
						for ( k = 0; k < len && ar[ k ] == str[ end - k ]; k++ ) {
						}
						if ( k == len ) {
							dst[ cur++ ] = src[ i ];
						}
					}
				}
			}
			break;
			default:
				break;
			}

			// With no match, the previous list, term and mode stay in effect.
			if ( cur == 0 )
				return false;
			goods.spareRecords = goods.visibleRecords;
			goods.visibleRecords = dst;
			goods.activeCount = cur;
			goods.filterMode = mode;
			goods.filter = term;
			// Matches taken from the unsorted record array are sorted again. Matches narrowed from
			// the visible list keep its order and are only repartitioned.
			if ( goods.sortMode >= 0 && src == goods.records ) {
				goods.sortRecords( goods.sortMode );
			} else
				goods.partitionActive();

			return true;
		}

		@Override
		public int compare(GoodsRecord p1, GoodsRecord p2) {
			byte[] strBufA;

			switch (sortMode) {
			case 0: // id asc
				return ( p1.code - p2.code );
			case 1: // id desc
				return ( p2.code - p1.code );
			case 2: { // name asc
				strBufA = nameBytes;
				short[] uptab = upperTable;
				int P1 = p1.dataOffset;
				int P2 = p2.dataOffset;
				int l1 = p1.nameLength;
				int l2 = p2.nameLength;
				// Names are compared byte by byte through the fold table, and a name that is a
				// prefix of the other sorts first. "abc" against "ABD" is decided at c against D
				// and comes out negative.
				while (l1 != 0) {
					if ( l2 == 0 )
						return 1;
					int c1 = strBufA[ P1 ];
					int c2 = strBufA[ P2 ];
					if ( c1 < 0 )
						c1 += 256;
					if ( c2 < 0 )
						c2 += 256;
					int diff = uptab[ c1 ] - uptab[ c2 ];
					if ( diff != 0 )
						return diff;
					l1--;
					l2--;
					P1++;
					P2++;
				}
				if ( l2 == 0 )
					return 0;
				return -1;
			}
			case 3: { // name desc
				strBufA = nameBytes;
				short[] uptab = upperTable;
				// Descending order is produced by running the ascending comparison with the two
				// records swapped.
				int P1 = p2.dataOffset;
				int P2 = p1.dataOffset;
				int l1 = p2.nameLength;
				int l2 = p1.nameLength;
				while (l1 != 0) {
					if ( l2 == 0 )
						return 1;
					int c1 = strBufA[ P1 ];
					int c2 = strBufA[ P2 ];
					if ( c1 < 0 )
						c1 += 256;
					if ( c2 < 0 )
						c2 += 256;
					int diff = uptab[ c1 ] - uptab[ c2 ];
					if ( diff != 0 )
						return diff;
					l1--;
					l2--;
					P1++;
					P2++;
				}
				if ( l2 == 0 )
					return 0;
				return -1;
			}
			case 4: // barcode asc
				if ( p1.wideCode == p2.wideCode )
					return 0;
				if ( p1.wideCode > p2.wideCode )
					return 1;
				return -1;
			case 5:
				if ( p1.wideCode == p2.wideCode )
					return 0;
				if ( p1.wideCode > p2.wideCode )
					return -1;
				return 1;
			case 6: // count asc
				if ( p1.count == p2.count )
					return 0;
				if ( p1.count > p2.count )
					return 1;
				return -1;
			case 7:
				if ( p1.count == p2.count )
					return 0;
				if ( p1.count > p2.count )
					return -1;
				return 1;
			case 8: // stock asc
				if ( p1.stock == p2.stock )
					return 0;
				if ( p1.stock > p2.stock )
					return 1;
				return -1;
			case 9:
				if ( p1.stock == p2.stock )
					return 0;
				if ( p1.stock > p2.stock )
					return -1;
				return 1;
			default:
				return 1;
			}
		}
	}
}
