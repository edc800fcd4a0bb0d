/*
 * Reads and writes one FlatBuffers table with thirteen fields: a type byte, a level byte, a 64-bit
 * timestamp and ten string fields. Writers either call createConfig in one step, or call
 * startConfig, the add methods and endConfig themselves, then finishConfigBuffer. Readers call
 * getRootAsConfig on the finished bytes and use the getters, which find each field through the
 * table's vtable. Each getter's vtable offset equals 4 plus twice the field index its add method
 * writes, so region (index 10) is read at 24.
 */
package app.header;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ConfigTable extends Table {

	public ConfigTable() {
	}

	public ConfigTable(int i) {
	}

	/**
	 * Allocates a new accessor on every call; pass one in through the two-argument overload to
	 * reuse it across many buffers.
	 */
	public static ConfigTable getRootAsConfig(ByteBuffer _bb) {
		return getRootAsConfig(_bb, new ConfigTable(0));
	}
	public static ConfigTable getRootAsConfig(ByteBuffer _bb, ConfigTable obj) {
		// Switches the caller's buffer to little-endian, the byte order FlatBuffers data is
		// written in, and the buffer keeps that order after return.
		_bb.order(ByteOrder.LITTLE_ENDIAN);
		// The int at the current position is the root offset relative to that position; for
		// example, position 8 holding 16 puts the table at 24.
		return (obj.initTable(_bb.getInt(_bb.position()) + _bb.position(), _bb));
	}


	public void setTable(int _i, ByteBuffer _bb){
		__reset(_i, _bb);
	}
	/**
	 * Same as setTable, but returns this so it can be chained after getRootAsConfig.
	 */
	public ConfigTable initTable(int _i, ByteBuffer _bb) {
		__reset(_i, _bb);
		return this;
	}

	/**
	 * An absent field reads as 0, which is also the default that addType skips writing, so a
	 * stored 0 and a missing type look the same.
	 */
	public byte getType() {
		int o = __offset(4);
		return o != 0 ? bb.get(o + bb_pos) : 0;
	}
	public String getName() {
		int o = __offset(6);
		// A zero vtable entry means the string was never added, and null is returned instead of an
		// empty string.
		return o != 0 ? __string(o + bb_pos) : null;
	}
	/**
	 * Returns the name's raw UTF-8 bytes as a view on the backing buffer (element size 1), or null
	 * when absent, without decoding a String.
	 */
	public ByteBuffer getNameBytes() { return __vector_as_bytebuffer(6, 1); }
	public String getAppKey() {
		int o = __offset(8);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getAppKeyBytes() { return __vector_as_bytebuffer(8, 1); }
	public String getTitle() {
		int o = __offset(12);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getTitleBytes() { return __vector_as_bytebuffer(12, 1); }
	public String getCountry() {
		int o = __offset(14);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getCountryBytes() { return __vector_as_bytebuffer(14, 1); }
	public String getHost() {
		int o = __offset(16);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getHostBytes() { return __vector_as_bytebuffer(16, 1); }
	public String getPath() {
		int o = __offset(18);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getPathBytes() { return __vector_as_bytebuffer(18, 1); }
	public String getRegion() {
		int o = __offset(24);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getRegionBytes() { return __vector_as_bytebuffer(24, 1); }
	public String getSignature() {
		int o = __offset(22);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getSignatureBytes() { return __vector_as_bytebuffer(22, 1); }
	public String getToken() {
		int o = __offset(26);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getTokenBytes() { return __vector_as_bytebuffer(26, 1); }
	public String getUrl() {
		int o = __offset(28);
		return o != 0 ? __string(o + bb_pos) : null;
	}
	public ByteBuffer getUrlBytes() { return __vector_as_bytebuffer(28, 1); }
	public byte getLevel() {
		int o = __offset(10);
		return o != 0 ? bb.get(o + bb_pos) : 0;
	}
	/**
	 * Reads 8 bytes little-endian; a missing field gives 0, matching addTimestamp's default.
	 */
	public long getTimestamp() {
		int o = __offset(20);
		return o != 0 ? bb.getLong(o + bb_pos) : 0;
	}

	/**
	 * Every int argument except the two bytes and the long is an offset from strings already
	 * created in this builder; they must exist before this call, because FlatBuffers cannot create
	 * objects while a table is open. Passing 0 leaves that string absent.
	 */
	public static int createConfig(FlatBufferBuilder builder,
								   byte type,
								   int name,
								   int appKey,
								   byte level,
								   int title,
								   int country,
								   int host,
								   int path,
								   long timestamp,
								   int signature,
								   int region,
								   int token,
								   int url
	) {
		builder.startTable(13);
		// The 8-byte field goes first, then the 4-byte offsets, then single bytes, so the builder
		// inserts as little alignment padding as possible; each field's vtable slot is set by its
		// index, not by this call order.
		addTimestamp(builder, timestamp);
		addUrl(builder, url);
		addToken(builder, token);
		addRegion(builder, region);
		addSignature(builder, signature);
		addPath(builder, path);
		addHost(builder, host);

		addCountry(builder, country);
		addTitle(builder, title);
		addAppKey(builder, appKey);

		addName(builder, name);

		addLevel(builder, level);
		addType(builder, type);

		return endConfig(builder);
	}
	/**
	 * Reserves thirteen slots, indices 0 to 12, matching the add methods below; a higher index
	 * would fall outside the vtable being built.
	 */
	public static void startConfig(FlatBufferBuilder builder) { builder.startTable(13); }
	/**
	 * Values equal to the default 0 are not stored unless the builder forces defaults, which keeps
	 * the table smaller.
	 */
	public static void addType(FlatBufferBuilder builder, byte type) { builder.addByte(0, type, 0); }
	public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(1, nameOffset, 0); }
	public static void addAppKey(FlatBufferBuilder builder, int appKeyOffset) { builder.addOffset(2, appKeyOffset, 0); }
	public static void addLevel(FlatBufferBuilder builder, byte level) { builder.addByte(3, level, 0); }
	public static void addTitle(FlatBufferBuilder builder, int titleOffset) { builder.addOffset(4, titleOffset, 0); }
	public static void addCountry(FlatBufferBuilder builder, int countryOffset) { builder.addOffset(5, countryOffset, 0); }
	public static void addHost(FlatBufferBuilder builder, int hostOffset) { builder.addOffset(6, hostOffset, 0); }
	public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(7, pathOffset, 0); }
	public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(8, timestamp, 0L); }
	public static void addSignature(FlatBufferBuilder builder, int signatureOffset) { builder.addOffset(9, signatureOffset, 0); }
	public static void addRegion(FlatBufferBuilder builder, int regionOffset) { builder.addOffset(10, regionOffset, 0); }
	public static void addToken(FlatBufferBuilder builder, int tokenOffset) { builder.addOffset(11, tokenOffset, 0); }
	public static void addUrl(FlatBufferBuilder builder, int urlOffset) { builder.addOffset(12, urlOffset, 0); }
	/**
	 * Writes the vtable and returns the table's offset, which finishConfigBuffer or a parent table
	 * then uses.
	 */
	public static int endConfig(FlatBufferBuilder builder) {
		int o = builder.endTable();
		return o;
	}
	/**
	 * Writes the root offset that getRootAsConfig later reads; after this the builder's bytes are
	 * complete.
	 */
	public static void finishConfigBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
}
