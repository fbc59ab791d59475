/*
 * stores five score and name pairs as one record through ConfigCodec.pack, in the order score1,
 * name1 through score5, name5, and reads each back by its position with ConfigCodec.field; scores
 * stay Strings, so no number parsing happens here
 */
import java.io.IOException;

// ...............................THE "Score" RECORD: THE TOP FIVE, BEST FIRST...........................
public final class ScoreCodec {

	static final byte[] encode(String score1, String name1, String score2, String name2, String score3, String name3, String score4, String name4, String score5, String name5) throws IOException {
		return ConfigCodec.pack(new String[] {score1, name1, score2, name2, score3, name3, score4, name4, score5, name5});
	}

	/**
	 * place n has its score at index 2n - 2 and its name at 2n - 1, so place 3 uses indices 4 and
	 * 5
	 */
	static final String readScore1(byte[] data) throws IOException {
		return ConfigCodec.field(data, 0);
	}

	static final String readName1(byte[] data) throws IOException {
		return ConfigCodec.field(data, 1);
	}

	static final String readScore2(byte[] data) throws IOException {
		return ConfigCodec.field(data, 2);
	}

	static final String readName2(byte[] data) throws IOException {
		return ConfigCodec.field(data, 3);
	}

	static final String readScore3(byte[] data) throws IOException {
		return ConfigCodec.field(data, 4);
	}

	static final String readName3(byte[] data) throws IOException {
		return ConfigCodec.field(data, 5);
	}

	static final String readScore4(byte[] data) throws IOException {
		return ConfigCodec.field(data, 6);
	}

	static final String readName4(byte[] data) throws IOException {
		return ConfigCodec.field(data, 7);
	}

	static final String readScore5(byte[] data) throws IOException {
		return ConfigCodec.field(data, 8);
	}

	/**
	 * index 9 is the last field, so reading it first skips all nine fields before it
	 */
	static final String readName5(byte[] data) throws IOException {
		return ConfigCodec.field(data, 9);
	}
}
