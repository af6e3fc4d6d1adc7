/*
 * Checks the cell record parser on semicolon-separated records: operator, cell id, area code, PSC,
 * latitude, longitude, an unused field and a description. usesHexCellIds reads files made in a
 * temporary folder, and the two record parsers are called with single lines to check how ids are
 * packed and which lines they reject.
 */
package com.beltarex.gsmlib.importer;

import android.content.ContentValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CellRecordParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text to a new file in a folder the rule deletes after each test.
     */
    private File write(String text) throws Exception {
        File file = folder.newFile();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void detectsHexIdsFromAnyAreaCode() throws Exception {
        // Decimal ids such as 100 and the dash form 1-5 give false. A second field with hex
        // letters, such as 1F in a later row, gives true.
        assertFalse(CellRecordParser.usesHexCellIds(write("header\n25001;100;1A;0;1;2;x;data\n25001;1-5;1A;0;1;2;x;data\n")));
        assertTrue(CellRecordParser.usesHexCellIds(write("header\n//25001;zz;1A;0;1;2;x;data\n25001;100;1A;0;1;2;x;data\n25001;1F;1A;0;1;2;x;data\n")));
    }

    @Test
    public void decimalRecordAddsPscAndDashIds() {
        ContentValues values = CellRecordParser.parseDecimalRecord("25001;100;1A;3;55.5;;x;Centre");
        // The PSC goes above bit 16: 100 + (3 << 16) = 196708.
        assertEquals(100 + (3 << 16), (int) values.getAsInteger("l_raw_cid"));
        // The area code is read as hex, so 1A gives 26.
        assertEquals(0x1A, (int) values.getAsInteger("l_ac"));
        assertEquals(55.5, values.getAsDouble("l_latitude"), 0);
        // An empty longitude becomes 0.0 instead of rejecting the record.
        assertEquals(0.0, values.getAsDouble("l_longitude"), 0);
        assertEquals("Centre", values.getAsString("l_cell_data"));

        // The dash form packs as (1 << 8) + 5 = 261, and an empty area code is accepted.
        assertEquals((1 << 8) + 5, (int) CellRecordParser.parseDecimalRecord("25001;1-5;;9;1;2;x;d").getAsInteger("l_raw_cid"));
        // A record with only seven fields is rejected.
        assertNull(CellRecordParser.parseDecimalRecord("25001;100;1A;3;55.5;37.6;x"));
        // A hex cell id is rejected by the decimal parser.
        assertNull(CellRecordParser.parseDecimalRecord("25001;1F;1A;3;55.5;37.6;x;d"));
    }

    @Test
    public void hexRecordNeedsCoordinates() {
        ContentValues values = CellRecordParser.parseHexRecord("25001;1F;1A;2;55.5;37.6;x;d");
        // The cell id is read as hex: 0x1F + (2 << 16) = 31 + 131072 = 131103.
        assertEquals(0x1F + (2 << 16), (int) values.getAsInteger("l_raw_cid"));
        // An empty latitude rejects a hex record, while the decimal parser turns an empty
        // coordinate into 0.
        assertNull(CellRecordParser.parseHexRecord("25001;1F;1A;2;;37.6;x;d"));
    }
}
