/*
 * Turns semicolon-separated cell records into ContentValues rows for the location table. It also
 * inspects a file to choose between hexadecimal and decimal cell-id parsing. usesHexCellIds and
 * countLines each open and close the file themselves, apart from any reader the caller holds. Both
 * record parsers need at least eight fields. Field 0 is the numeric operator, 1 the cell id, 2 the
 * area code, 3 psc, 4 and 5 latitude and longitude, and 7 the cell data, while field 6 is not
 * read. They return null for any line they cannot parse.
 */
package com.beltarex.gsmlib.importer;

import android.content.ContentValues;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stateless parser for csv cell records.
 * Also detects whether cell identifiers are provided in hexadecimal format.
 */
final class CellRecordParser {

    /**
     * Detects csv format (cells are written with hexadecimal ids or decimal ids)
     */
    static boolean usesHexCellIds(File gpsDataFile) throws IOException {
        BufferedReader bReader = new BufferedReader(new FileReader(gpsDataFile));
        bReader.readLine(); // header
        boolean usesHex = false;

        String line;
        // Skips the first line as a header and samples at most 30 later lines that do not start
        // with "//". Lines with fewer than eight fields count toward the 30 but are not checked.
        // An id such as "1A2B" marks the file as hex, while hex ids made only of the digits 0–9
        // pass as decimal.
        for (int numRead = 0; (line = bReader.readLine()) != null && numRead < 30; ) {
            if (!line.startsWith("//")) {
                String[] fields = line.split(";");
                if (fields.length >= 8) {
                    String cellId = fields[1];
                    // take the first part only for dash-separated ids
                    if (cellId.contains("-"))
                        cellId = cellId.split("-")[0];

                    try {
                        // One cell id that isn't a decimal number marks the whole file as hex.
                        // An empty id also fails to parse, so it flips the file to hex too.
                        Integer.parseInt(cellId);
                    } catch (NumberFormatException e) {
                        usesHex = true;
                        break;
                    }
                }
                numRead++;
            }
        }
        bReader.close();

        return usesHex;
    }

    static ContentValues parseDecimalRecord(String line) {
        ContentValues values = null;
        // String.split drops trailing empty strings. A line whose cell data field is empty
        // therefore yields fewer than eight fields and is rejected.
        String[] fields = line.split(";");
        if (fields.length >= 8) {
            try {
                String cellId = fields[1];
                int plainRawCid;
                // psc is read only for plain ids. Dash-separated ids leave it 0 and never read
                // field 3.
                int psc = 0;
                if (!cellId.contains("-")) {
                    plainRawCid = Integer.parseInt(cellId);
                    psc = Integer.parseInt(fields[3]);
                } else {
                    // dash-separated id: first part is shifted by 8 bits
                    String[] idParts = cellId.split("-");
                    int cid = Integer.parseInt(idParts[1]);
                    int sid = Integer.parseInt(idParts[0]);
                    plainRawCid = (sid << 8) + cid;
                }
                // For example, id "1234" with psc "5" gives 1234 + (5 << 16) = 328914, and id
                // "3-20" gives (3 << 8) + 20 = 788.
                int rawCid = plainRawCid + (psc > 0 ? psc << 16 : 0);

                // The area code is parsed as hexadecimal even in decimal files, and an empty field
                // stores null. Empty coordinates fall back to 0.0.
                Integer areaCode = (fields[2].length() == 0) ? null : Integer.parseInt(fields[2], 16);
                int operatorNumeric = Integer.parseInt(fields[0]);
                double latitude = (fields[4].length() == 0) ? 0.0 : Double.parseDouble(fields[4]);
                double longitude = (fields[5].length() == 0) ? 0.0 : Double.parseDouble(fields[5]);

                String cellData = fields[7];

                // The row is built only after every field has parsed. A NumberFormatException or a
                // missing dash part, as in "5-", leaves values null and the line is dropped.
                values = new ContentValues();
                values.put("l_raw_cid", rawCid);
                values.put("l_ac", areaCode);
                values.put("l_op_numeric", operatorNumeric);
                values.put("l_cell_data", cellData);

                values.put("l_latitude", latitude);
                values.put("l_longitude", longitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    static ContentValues parseHexRecord(String line) {
        ContentValues values = null;
        String[] fields = line.split(";");
        if (fields.length >= 8) {
            try {
                String cellId = fields[1];
                int plainRawCid;
                int psc = 0;
                if (!cellId.contains("-")) {
                    // Same layout as the decimal parser, but the id parts and psc are hexadecimal.
                    // For example, "4D2" with psc "1A" gives 1234 + (26 << 16) = 1705170, and
                    // "A-1F" gives (10 << 8) + 31 = 2591.
                    plainRawCid = Integer.parseInt(cellId, 16);
                    psc = Integer.parseInt(fields[3], 16);
                } else {
                    // dash-separated id: first part is shifted by 8 bits
                    String[] idParts = cellId.split("-");
                    int cid = Integer.parseInt(idParts[1], 16);
                    int sid = Integer.parseInt(idParts[0], 16);
                    plainRawCid = (sid << 8) + cid;
                }
                int rawCid = plainRawCid + (psc > 0 ? psc << 16 : 0);

                Integer areaCode = (fields[2].length() == 0) ? null : Integer.parseInt(fields[2], 16);
                // The operator field stays decimal in hex files.
                int operatorNumeric = Integer.parseInt(fields[0]);
                // Unlike the decimal parser, empty coordinates are not defaulted here.
                // Double.parseDouble throws and the line is rejected.
                double latitude = Double.parseDouble(fields[4]);
                double longitude = Double.parseDouble(fields[5]);

                String cellData = fields[7];

                values = new ContentValues();
                values.put("l_raw_cid", rawCid);
                values.put("l_ac", areaCode);
                values.put("l_op_numeric", operatorNumeric);
                values.put("l_cell_data", cellData);

                values.put("l_latitude", latitude);
                values.put("l_longitude", longitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Counts '\n' bytes read in 1024-byte chunks. A last line without a newline is not counted, an
     * empty file gives 0, and a file using only '\r' line endings also gives 0.
     */
    static int countLines(File filename) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars;
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n')
                        ++count;
                }
            }
            return count;
        } finally {
            is.close();
        }
    }
}
