package app.header;

import com.amap.api.col._3sl.q9_2;
import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Table accessor. Each getter's offset argument is 4 + 2 × the slot its add method writes; for
 * example timestamp is slot 8, so it is read at 20, and region is slot 10, read at 24.
 */
public final class ConfigTable extends q9_2 {

	public ConfigTable() {
		super(0);
	}

	public ConfigTable(int i) {
		super(0);
	}

	public static ConfigTable getRootAsConfig(ByteBuffer _bb) {
		return getRootAsConfig(_bb, new ConfigTable(0));
	}
	/**
	 * Changes the caller's buffer to little-endian as a side effect. The root offset is the int at
	 * the current position, counted from that position; for example position 8 holding 16 puts the
	 * table at 24.
	 */
	public static ConfigTable getRootAsConfig(ByteBuffer _bb, ConfigTable obj) {
		_bb.order(ByteOrder.LITTLE_ENDIAN);
		return (obj.initTable(_bb.getInt(_bb.position()) + _bb.position(), _bb));
	}


	public void setTable(int _i, ByteBuffer _bb){
		a = _i;
		b = _bb;
	}
	public ConfigTable initTable(int _i, ByteBuffer _bb) {
		a = _i;
		b = _bb;
		return this;
	}

	/**
	 * When a field is absent these getters return 0, 0L or null, so a stored zero cannot be told
	 * apart from a missing field.
	 */
	public byte getType() {
		int o = d(4);
		return o != 0 ? b.get(o + a) : 0;
	}
	public String getName() {
		int o = d(6);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getNameBytes() { return i(6, 1); }
	public String getAppKey() {
		int o = d(8);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getAppKeyBytes() { return i(8, 1); }
	public String getTitle() {
		int o = d(12);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getTitleBytes() { return i(12, 1); }
	public String getCountry() {
		int o = d(14);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getCountryBytes() { return i(14, 1); }
	public String getHost() {
		int o = d(16);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getHostBytes() { return i(16, 1); }
	public String getPath() {
		int o = d(18);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getPathBytes() { return i(18, 1); }
	public String getRegion() {
		int o = d(24);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getRegionBytes() { return i(24, 1); }
	public String getSignature() {
		int o = d(22);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getSignatureBytes() { return i(22, 1); }
	public String getToken() {
		int o = d(26);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getTokenBytes() { return i(26, 1); }
	public String getUrl() {
		int o = d(28);
		return o != 0 ? f(o + a) : null;
	}
	public ByteBuffer getUrlBytes() { return i(28, 1); }
	public byte getLevel() {
		int o = d(10);
		return o != 0 ? b.get(o + a) : 0;
	}
	public long getTimestamp() {
		int o = d(20);
		return o != 0 ? b.getLong(o + a) : 0;
	}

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
		// The 13 matches slots 0 through 12 used by the add methods below. Changing the field
		// count means changing it here and in startConfig.
		builder.startTable(13);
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
	public static void startConfig(FlatBufferBuilder builder) { builder.startTable(13); }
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
	public static int endConfig(FlatBufferBuilder builder) {
		int o = builder.endTable();
		return o;
	}
	public static void finishConfigBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
}
