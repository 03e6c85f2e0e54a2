/*
 * Serves CHARACTER_SETS metadata from a fixed in-memory table: buildCharsetResult turns each entry
 * of characterSets, in array order, into a row through toCharsetRow and wraps the rows with the
 * constructor's columns in a ListResultSet. The rows come only from the static array, so every
 * call returns the same 41 rows.
 */
package AltaVia;

import java.util.ArrayList;

/**
 * The table of CHARACTER_SETS metadata. This class is not public.
 */
final class CharacterSetsTable extends MetadataTable {
	/**
	 * Each entry holds, by position, the CHARACTER_SET_NAME, DEFAULT_COLLATE_NAME and DESCRIPTION
	 * strings and an Integer MAXLEN; entries with blank strings still become rows with empty
	 * values.
	 */
	private static Object characterSets[][] = {
	        {"", "", "",                   2},
	/*1*/   {"dec8", "dec8_swedish_ci",    "DEC West European", 1},
	/*2*/   {"",     "cp850_general_ci",   "DOS West European", 1},
	/*3*/   {"",     "hp8_english_ci",     "HP West European",  1},
	/*4*/   {"", "", "", 1},
	/*5*/   {"latin1", "latin1_swedish_ci", "cp1252 West European", 1},
	/*6*/   {"latin2", "latin2_general_ci", "ISO 8859-2 Central European", 1},
	/*7*/   {"", "", "", 1},
	/*8*/   {"ascii",  "ascii_general_ci",  "US ASCII",   1},
	/*9*/   {"ujis",   "ujis_japanese_ci",  "EUC-JP Japanese", 3},
	/*10*/  {"sjis",   "sjis_japanese_ci",  "Shift-JIS Japanese", 2},
	/*11*/  {"hebrew", "hebrew_general_ci", "ISO 8859-8 Hebrew", 1},
	/*12*/  {"", "", "", 1},
	/*13*/  {"", "", "", 2},
	/*14*/  {"", "", "", 1},
	/*15*/  {"", "gb2312_chinese_ci", "GB2312 Simplified Chinese", 2},
	/*16*/  {"greek",  "greek_general_ci",   "ISO 8859-7 Greek", 1},
	/*17*/  {"",       "cp1250_general_ci",  "Windows Central European", 1},
	/*18*/  {"", "", "", 2},
	/*19*/  {"latin5", "latin5_turkish_ci",  "ISO 8859-9 Turkish", 1},
	/*20*/  {"", "", "", 1},
	/*21*/  {"utf8",   "utf8_general_ci",   "UTF-8 Unicode", 3},
	/*22*/  {"", "", "", 2},
	/*23*/  {"",       "cp866_general_ci",  "DOS Russian", 1},
	/*24*/  {"", "", "", 1},
	/*25*/  {"macce",   "macce_general_ci", "Mac Central European", 1},
	/*26*/  {"macroman", "macroman_general_ci", "Mac West European", 1},
	/*27*/  {"",        "cp852_general_ci",  "DOS Central European", 1},
	/*28*/  {"latin7",  "latin7_general_ci", "ISO 8859-13 Baltic", 1},
	/*29*/  {"", "", "", 4},
	/*30*/  {"",        "cp1251_general_ci", "Windows Cyrillic", 1},
	/*31*/  {"utf16",   "utf16_general_ci",  "UTF-16 Unicode", 4},
	/*32*/  {"", "", "", 4},
	/*33*/  {"",        "cp1256_general_ci", "Windows Arabic", 1},
	/*34*/  {"",        "cp1257_general_ci", "Windows Baltic", 1},
	/*35*/  {"utf32",   "utf32_general_ci",  "UTF-32 Unicode", 4},
	/*36*/  {"binary",  "binary",            "Binary pseudo charset", 1},
	/*37*/  {"geostd8", "geostd8_general_ci", "GEOSTD8 Georgian", 1},
	/*38*/  {"",        "cp932_japanese_ci", "SJIS for Windows Japanese", 2},
	/*39*/  {"", "", "", 3},
    /*40*/  {"",        "gb18030_chinese_ci", "China National Standard GB18030", 4}
	};
	
	/**
	 * Passes null as the superclass's first argument; the columns given here describe the result
	 * rows.
	 */
	public CharacterSetsTable(ColumnInfo[] cols) {
		super(null, cols);
	}

	@Override
	public TableSpec buildCharsetResult() throws Exception {
		ArrayList rows = new ArrayList();
		for(int i=0; i<characterSets.length; i++)
			rows.add(toCharsetRow(characterSets[i]));
		return new ListResultSet(source, rows, columns);
	}

	/**
	 * Reads the entry by position, so the array layout must match these casts; MAXLEN is turned
	 * into text by concatenation, so 3 becomes "3".
	 */
	private ColumnProperties toCharsetRow(Object arr[]) throws MetadataException {
		ColumnProperties cp = RowFactory.newRow();
		cp.set("CHARACTER_SET_NAME", (String)arr[0]);
		cp.set("DEFAULT_COLLATE_NAME", (String)arr[1]);
		cp.set("DESCRIPTION", (String)arr[2]);
		cp.set("MAXLEN", arr[3]+"");
		return cp;
	}
}
