/*
 * Maps cellular operator identifiers to drawable resource ids for display. Two static tables are
 * filled once in the static initializer: one keyed by numeric code strings, one keyed by lowercase
 * operator names. The get methods return the resource id or null. The matching has methods answer
 * the same question as a boolean, using the same input normalization. Codes are matched exactly as
 * given, while names are cut at the first '|', trimmed and lowercased before lookup. No method
 * writes to the tables after class initialization, so every caller reads the same shared,
 * unchanging state.
 */
package com.beltarex.gsmlib.util;

import android.text.TextUtils;

import com.beltarex.gsmsignalmonitoringpro.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Declared final and holds only static members, so it cannot be extended and its lookups are
 * called on the class itself; the two tables are the only state it keeps.
 */
public final class OperatorIcons {
    /**
     * Keys are digit strings of five or six characters; values are R.drawable ids boxed as
     * Integer. A lookup compares the whole string, so "20801" and "208001" are different keys and
     * only the form stored here matches. Many codes share one drawable; for example every key from
     * "311270" through "311289" maps to the same verizon icon.
     */
    private static final HashMap<String,Integer> codeIcons = new HashMap<String, Integer>();
    /**
     * Keys are lowercase, trimmed names. The name lookups lowercase their input with Locale.ROOT,
     * so a key holding an uppercase letter or outer spaces could never be reached. Spelling
     * variants need separate keys, as with "o2-de" and "o2 - de": only surrounding whitespace is
     * removed, never inner punctuation or spacing.
     */
    private static final HashMap<String,Integer> nameIcons = new HashMap<String, Integer>();

    static {
        // The static block runs once when the class is initialized, and the Java language has it
        // finish before any static method here can run, so lookups always see the full tables.
        // HashMap.put replaces an earlier value for the same key, so if a code were listed twice
        // the later line would win without any error.
        codeIcons.put("20205", R.drawable.ic_operator_vodafone);
        codeIcons.put("20402", R.drawable.ic_operator_tele2);
        codeIcons.put("20404", R.drawable.ic_operator_vodafone);
        codeIcons.put("20416", R.drawable.ic_operator_tmobile);
        codeIcons.put("20420", R.drawable.ic_operator_tmobile);
        codeIcons.put("20801", R.drawable.ic_operator_orange);
        codeIcons.put("20802", R.drawable.ic_operator_orange);
        codeIcons.put("20810", R.drawable.ic_operator_sfr);
        codeIcons.put("20811", R.drawable.ic_operator_sfr);
        codeIcons.put("20815", R.drawable.ic_operator_free);
        codeIcons.put("20820", R.drawable.ic_operator_bouygues);
        codeIcons.put("20891", R.drawable.ic_operator_orange);
        codeIcons.put("21401", R.drawable.ic_operator_vodafone);
        codeIcons.put("21406", R.drawable.ic_operator_vodafone);
        codeIcons.put("21670", R.drawable.ic_operator_vodafone);
        codeIcons.put("21901", R.drawable.ic_operator_tmobile);
        codeIcons.put("21902", R.drawable.ic_operator_tele2);
        codeIcons.put("22201", R.drawable.ic_operator_tim);
        codeIcons.put("22288", R.drawable.ic_operator_wind);
        codeIcons.put("22210", R.drawable.ic_operator_vodafone);
        codeIcons.put("22601", R.drawable.ic_operator_vodafone);
        codeIcons.put("22610", R.drawable.ic_operator_orange);
        codeIcons.put("22801", R.drawable.ic_operator_swisscom);
        codeIcons.put("23001", R.drawable.ic_operator_tmobile);
        codeIcons.put("23002", R.drawable.ic_operator_o2);
        codeIcons.put("23003", R.drawable.ic_operator_vodafone);
        codeIcons.put("23101", R.drawable.ic_operator_orange);
        codeIcons.put("23102", R.drawable.ic_operator_o2);
        codeIcons.put("23104", R.drawable.ic_operator_tmobile);
        codeIcons.put("23105", R.drawable.ic_operator_orange);
        codeIcons.put("23106", R.drawable.ic_operator_o2);
        codeIcons.put("23203", R.drawable.ic_operator_tmobile);
        codeIcons.put("23204", R.drawable.ic_operator_tmobile);
        codeIcons.put("23207", R.drawable.ic_operator_tmobile);
        codeIcons.put("23219", R.drawable.ic_operator_tele2);
        codeIcons.put("23407", R.drawable.ic_operator_vodafone);
        codeIcons.put("23410", R.drawable.ic_operator_o2);
        codeIcons.put("23415", R.drawable.ic_operator_vodafone);
        codeIcons.put("23430", R.drawable.ic_operator_tmobile);
        codeIcons.put("23431", R.drawable.ic_operator_tmobile);
        codeIcons.put("23432", R.drawable.ic_operator_tmobile);
        codeIcons.put("23433", R.drawable.ic_operator_orange);
        codeIcons.put("23434", R.drawable.ic_operator_orange);
        codeIcons.put("23591", R.drawable.ic_operator_vodafone);
        codeIcons.put("23592", R.drawable.ic_operator_vodafone);
        codeIcons.put("23877", R.drawable.ic_operator_tele2);
        codeIcons.put("24008", R.drawable.ic_operator_telenor);
        codeIcons.put("24201", R.drawable.ic_operator_telenor);
        codeIcons.put("24204", R.drawable.ic_operator_tele2);
        codeIcons.put("24603", R.drawable.ic_operator_tele2);
        codeIcons.put("24702", R.drawable.ic_operator_tele2);
        codeIcons.put("24803", R.drawable.ic_operator_tele2);
        codeIcons.put("25001", R.drawable.ic_operator_mts);
        codeIcons.put("25002", R.drawable.ic_operator_megafon);
        codeIcons.put("25020", R.drawable.ic_operator_tele2);
        codeIcons.put("25099", R.drawable.ic_operator_beeline);
        codeIcons.put("25501", R.drawable.ic_operator_vodafone);
        codeIcons.put("25503", R.drawable.ic_operator_kyivstar);
        codeIcons.put("25506", R.drawable.ic_operator_lifecell);
        codeIcons.put("25701", R.drawable.ic_operator_velcom);
        codeIcons.put("25702", R.drawable.ic_operator_mts);
        codeIcons.put("25901", R.drawable.ic_operator_orange);
        codeIcons.put("26001", R.drawable.ic_operator_plus);
        codeIcons.put("26002", R.drawable.ic_operator_tmobile);
        codeIcons.put("26003", R.drawable.ic_operator_orange);
        codeIcons.put("26005", R.drawable.ic_operator_orange);
        codeIcons.put("26006", R.drawable.ic_operator_play);
        codeIcons.put("26034", R.drawable.ic_operator_tmobile);
        codeIcons.put("26201", R.drawable.ic_operator_tmobile);
        codeIcons.put("26202", R.drawable.ic_operator_vodafone);
        codeIcons.put("26203", R.drawable.ic_operator_o2);
        codeIcons.put("26204", R.drawable.ic_operator_vodafone);
        codeIcons.put("26206", R.drawable.ic_operator_tmobile);
        codeIcons.put("26207", R.drawable.ic_operator_o2);
        codeIcons.put("26209", R.drawable.ic_operator_vodafone);
        codeIcons.put("26242", R.drawable.ic_operator_vodafone);
        codeIcons.put("26243", R.drawable.ic_operator_vodafone);
        codeIcons.put("26801", R.drawable.ic_operator_vodafone);
        codeIcons.put("27201", R.drawable.ic_operator_vodafone);
        codeIcons.put("27602", R.drawable.ic_operator_vodafone);
        codeIcons.put("27801", R.drawable.ic_operator_vodafone);
        codeIcons.put("28405", R.drawable.ic_operator_telenor);
        codeIcons.put("28601", R.drawable.ic_operator_turkcell);
        codeIcons.put("28603", R.drawable.ic_operator_turk_telekom);
        codeIcons.put("29401", R.drawable.ic_operator_tmobile);
        codeIcons.put("29501", R.drawable.ic_operator_swisscom);
        // Six-character keys appear here alongside five-character ones. getIconForCode does no
        // padding or trimming, so "302290" matches this entry, while "30229" or "302290 " with a
        // trailing space returns null.
        codeIcons.put("302290", R.drawable.ic_operator_airtel);
        codeIcons.put("310010", R.drawable.ic_operator_verizon);
        codeIcons.put("310012", R.drawable.ic_operator_verizon);
        codeIcons.put("310013", R.drawable.ic_operator_verizon);
        codeIcons.put("310070", R.drawable.ic_operator_att);
        codeIcons.put("310160", R.drawable.ic_operator_tmobile);
        codeIcons.put("310200", R.drawable.ic_operator_tmobile);
        codeIcons.put("310210", R.drawable.ic_operator_tmobile);
        codeIcons.put("310220", R.drawable.ic_operator_tmobile);
        codeIcons.put("310230", R.drawable.ic_operator_tmobile);
        codeIcons.put("310240", R.drawable.ic_operator_tmobile);
        codeIcons.put("310250", R.drawable.ic_operator_tmobile);
        codeIcons.put("310260", R.drawable.ic_operator_tmobile);
        codeIcons.put("310270", R.drawable.ic_operator_tmobile);
        codeIcons.put("310310", R.drawable.ic_operator_tmobile);
        codeIcons.put("310410", R.drawable.ic_operator_att);
        codeIcons.put("310490", R.drawable.ic_operator_tmobile);
        codeIcons.put("310560", R.drawable.ic_operator_att);
        codeIcons.put("310590", R.drawable.ic_operator_verizon);
        codeIcons.put("310660", R.drawable.ic_operator_tmobile);
        codeIcons.put("310670", R.drawable.ic_operator_att);
        codeIcons.put("310680", R.drawable.ic_operator_att);
        codeIcons.put("310800", R.drawable.ic_operator_tmobile);
        codeIcons.put("310890", R.drawable.ic_operator_verizon);
        codeIcons.put("310910", R.drawable.ic_operator_verizon);
        codeIcons.put("311110", R.drawable.ic_operator_verizon);
        codeIcons.put("311270", R.drawable.ic_operator_verizon);
        codeIcons.put("311271", R.drawable.ic_operator_verizon);
        codeIcons.put("311272", R.drawable.ic_operator_verizon);
        codeIcons.put("311273", R.drawable.ic_operator_verizon);
        codeIcons.put("311274", R.drawable.ic_operator_verizon);
        codeIcons.put("311275", R.drawable.ic_operator_verizon);
        codeIcons.put("311276", R.drawable.ic_operator_verizon);
        codeIcons.put("311277", R.drawable.ic_operator_verizon);
        codeIcons.put("311278", R.drawable.ic_operator_verizon);
        codeIcons.put("311279", R.drawable.ic_operator_verizon);
        codeIcons.put("311280", R.drawable.ic_operator_verizon);
        codeIcons.put("311281", R.drawable.ic_operator_verizon);
        codeIcons.put("311282", R.drawable.ic_operator_verizon);
        codeIcons.put("311283", R.drawable.ic_operator_verizon);
        codeIcons.put("311284", R.drawable.ic_operator_verizon);
        codeIcons.put("311285", R.drawable.ic_operator_verizon);
        codeIcons.put("311286", R.drawable.ic_operator_verizon);
        codeIcons.put("311287", R.drawable.ic_operator_verizon);
        codeIcons.put("311288", R.drawable.ic_operator_verizon);
        codeIcons.put("311289", R.drawable.ic_operator_verizon);
        codeIcons.put("330110", R.drawable.ic_operator_claro);
        codeIcons.put("334020", R.drawable.ic_operator_telcel);
        // The order of put calls has no effect on lookups. A HashMap keeps no insertion order, so
        // an entry can go anywhere in the block, as "34001" does after six-character keys.
        codeIcons.put("34001", R.drawable.ic_operator_orange);
        codeIcons.put("37001", R.drawable.ic_operator_orange);
        codeIcons.put("37002", R.drawable.ic_operator_claro);
        codeIcons.put("40177", R.drawable.ic_operator_tele2);
        codeIcons.put("40402", R.drawable.ic_operator_airtel);
        codeIcons.put("40403", R.drawable.ic_operator_airtel);
        codeIcons.put("40406", R.drawable.ic_operator_airtel);
        codeIcons.put("40410", R.drawable.ic_operator_airtel);
        codeIcons.put("40416", R.drawable.ic_operator_airtel);
        codeIcons.put("40431", R.drawable.ic_operator_airtel);
        codeIcons.put("40434", R.drawable.ic_operator_bsnl);
        codeIcons.put("40438", R.drawable.ic_operator_bsnl);
        codeIcons.put("40440", R.drawable.ic_operator_airtel);
        codeIcons.put("40449", R.drawable.ic_operator_airtel);
        codeIcons.put("40451", R.drawable.ic_operator_bsnl);
        codeIcons.put("40453", R.drawable.ic_operator_bsnl);
        codeIcons.put("40454", R.drawable.ic_operator_bsnl);
        codeIcons.put("40455", R.drawable.ic_operator_bsnl);
        codeIcons.put("40457", R.drawable.ic_operator_bsnl);
        codeIcons.put("40458", R.drawable.ic_operator_bsnl);
        codeIcons.put("40459", R.drawable.ic_operator_bsnl);
        codeIcons.put("40462", R.drawable.ic_operator_bsnl);
        codeIcons.put("40464", R.drawable.ic_operator_bsnl);
        codeIcons.put("40466", R.drawable.ic_operator_bsnl);
        codeIcons.put("40471", R.drawable.ic_operator_bsnl);
        codeIcons.put("40472", R.drawable.ic_operator_bsnl);
        codeIcons.put("40473", R.drawable.ic_operator_bsnl);
        codeIcons.put("40474", R.drawable.ic_operator_bsnl);
        codeIcons.put("40475", R.drawable.ic_operator_bsnl);
        codeIcons.put("40476", R.drawable.ic_operator_bsnl);
        codeIcons.put("40477", R.drawable.ic_operator_bsnl);
        codeIcons.put("40479", R.drawable.ic_operator_bsnl);
        codeIcons.put("40480", R.drawable.ic_operator_bsnl);
        codeIcons.put("40481", R.drawable.ic_operator_bsnl);
        codeIcons.put("40490", R.drawable.ic_operator_airtel);
        codeIcons.put("40492", R.drawable.ic_operator_airtel);
        codeIcons.put("40493", R.drawable.ic_operator_airtel);
        codeIcons.put("40494", R.drawable.ic_operator_airtel);
        codeIcons.put("40495", R.drawable.ic_operator_airtel);
        codeIcons.put("40496", R.drawable.ic_operator_airtel);
        codeIcons.put("40497", R.drawable.ic_operator_airtel);
        codeIcons.put("40498", R.drawable.ic_operator_airtel);
        codeIcons.put("40552", R.drawable.ic_operator_airtel);
        codeIcons.put("40553", R.drawable.ic_operator_airtel);
        codeIcons.put("40554", R.drawable.ic_operator_airtel);
        codeIcons.put("40555", R.drawable.ic_operator_airtel);
        codeIcons.put("40556", R.drawable.ic_operator_airtel);
        // These six-character codes share the prefix "40575", which has no entry of its own, so
        // looking up "40575" finds nothing; each full code that should resolve must be listed
        // separately.
        codeIcons.put("405750", R.drawable.ic_operator_vodafone);
        codeIcons.put("405751", R.drawable.ic_operator_vodafone);
        codeIcons.put("405752", R.drawable.ic_operator_vodafone);
        codeIcons.put("405753", R.drawable.ic_operator_vodafone);
        codeIcons.put("405754", R.drawable.ic_operator_vodafone);
        codeIcons.put("405755", R.drawable.ic_operator_vodafone);
        codeIcons.put("41001", R.drawable.ic_operator_mobilink);
        codeIcons.put("41006", R.drawable.ic_operator_telenor);
        codeIcons.put("41405", R.drawable.ic_operator_ooredoo);
        codeIcons.put("41406", R.drawable.ic_operator_telenor);
        codeIcons.put("42203", R.drawable.ic_operator_ooredoo);
        codeIcons.put("42701", R.drawable.ic_operator_ooredoo);
        codeIcons.put("46692", R.drawable.ic_operator_chunghwa_telecom);
        codeIcons.put("50503", R.drawable.ic_operator_vodafone);
        codeIcons.put("50507", R.drawable.ic_operator_vodafone);
        codeIcons.put("51010", R.drawable.ic_operator_telkomsel);
        codeIcons.put("52003", R.drawable.ic_operator_ais);
        codeIcons.put("53001", R.drawable.ic_operator_vodafone);
        codeIcons.put("60202", R.drawable.ic_operator_vodafone);
        codeIcons.put("60303", R.drawable.ic_operator_ooredoo);
        codeIcons.put("60503", R.drawable.ic_operator_ooredoo);
        codeIcons.put("61101", R.drawable.ic_operator_orange);
        codeIcons.put("61203", R.drawable.ic_operator_orange);
        codeIcons.put("62001", R.drawable.ic_operator_mtn);
        codeIcons.put("62402", R.drawable.ic_operator_orange);
        codeIcons.put("63002", R.drawable.ic_operator_airtel);
        codeIcons.put("64602", R.drawable.ic_operator_orange);
        codeIcons.put("65202", R.drawable.ic_operator_orange);
        codeIcons.put("70401", R.drawable.ic_operator_claro);
        codeIcons.put("71403", R.drawable.ic_operator_claro);
        codeIcons.put("71610", R.drawable.ic_operator_claro);
        codeIcons.put("73617", R.drawable.ic_operator_entel);
        codeIcons.put("722310", R.drawable.ic_operator_claro);
        codeIcons.put("72405", R.drawable.ic_operator_claro);
        codeIcons.put("73001", R.drawable.ic_operator_entel);
        codeIcons.put("73003", R.drawable.ic_operator_claro);
        codeIcons.put("732101", R.drawable.ic_operator_claro);
        codeIcons.put("73602", R.drawable.ic_operator_entel);
        codeIcons.put("74001", R.drawable.ic_operator_claro);
        // The code table ends here. A code not listed makes both getIconForCode and hasIconForCode
        // report no icon, and nothing in this class falls back to the name table on its own.
        codeIcons.put("90119", R.drawable.ic_operator_vodafone);
        codeIcons.put("90128", R.drawable.ic_operator_vodafone);

        // Name keys must be written in the form the lookup methods produce: the text before any
        // '|', trimmed, then lowercased with Locale.ROOT. For example, the name "Orange F" becomes
        // "orange f" and matches the entry listed further down. A new name added in any other form
        // would never be found.
        nameIcons.put("ais", R.drawable.ic_operator_ais);
        nameIcons.put("ais 3g", R.drawable.ic_operator_ais);
        nameIcons.put("airtel", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel bf", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel cd", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel cg", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel ga", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel ke", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel keniya", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel madagascar", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel ng", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel t.n.", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel ug", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel zambia", R.drawable.ic_operator_airtel);
        nameIcons.put("airtel|airtel", R.drawable.ic_operator_airtel);
        nameIcons.put("ind airtel", R.drawable.ic_operator_airtel);
        // Characters such as '&', '.', '-' and parentheses pass through the normalization
        // unchanged. So "AT&T" lowercases to "at&t" and matches, while "AT and T" would not.
        nameIcons.put("at&t", R.drawable.ic_operator_att);
        nameIcons.put("at&t 4g", R.drawable.ic_operator_att);
        nameIcons.put("beeline", R.drawable.ic_operator_beeline);
        nameIcons.put("beeline kz", R.drawable.ic_operator_beeline);
        nameIcons.put("beeline uz", R.drawable.ic_operator_beeline);
        nameIcons.put("bouygues telecom", R.drawable.ic_operator_bouygues);
        nameIcons.put("f bouygues", R.drawable.ic_operator_bouygues);
        nameIcons.put("f-bouygues telecom", R.drawable.ic_operator_bouygues);
        nameIcons.put("bsnl", R.drawable.ic_operator_bsnl);
        nameIcons.put("bsnl mobile", R.drawable.ic_operator_bsnl);
        nameIcons.put("cellone", R.drawable.ic_operator_bsnl);
        nameIcons.put("chunghwa telecom", R.drawable.ic_operator_chunghwa_telecom);
        nameIcons.put("claro", R.drawable.ic_operator_claro);
        nameIcons.put("claro ar", R.drawable.ic_operator_claro);
        nameIcons.put("claro br", R.drawable.ic_operator_claro);
        nameIcons.put("claro chl", R.drawable.ic_operator_claro);
        nameIcons.put("claro dom", R.drawable.ic_operator_claro);
        nameIcons.put("claro gtm", R.drawable.ic_operator_claro);
        nameIcons.put("claro p.r.", R.drawable.ic_operator_claro);
        nameIcons.put("claro py", R.drawable.ic_operator_claro);
        nameIcons.put("claro slv", R.drawable.ic_operator_claro);
        nameIcons.put("claro uy", R.drawable.ic_operator_claro);
        nameIcons.put("pr claro", R.drawable.ic_operator_claro);
        nameIcons.put("entel", R.drawable.ic_operator_entel);
        nameIcons.put("free", R.drawable.ic_operator_free);
        nameIcons.put("jio", R.drawable.ic_operator_jio);
        nameIcons.put("jio 4g", R.drawable.ic_operator_jio);
        nameIcons.put("jio4g", R.drawable.ic_operator_jio);
        nameIcons.put("ind-jio", R.drawable.ic_operator_jio);
        nameIcons.put("kyivstar", R.drawable.ic_operator_kyivstar);
        nameIcons.put("ua-kyivstar", R.drawable.ic_operator_kyivstar);
        nameIcons.put("lifecell", R.drawable.ic_operator_lifecell);
        nameIcons.put("megafon", R.drawable.ic_operator_megafon);
        nameIcons.put("megafon rus", R.drawable.ic_operator_megafon);
        nameIcons.put("mobilink", R.drawable.ic_operator_mobilink);
        nameIcons.put("movistar", R.drawable.ic_operator_movistar);
        nameIcons.put("mtn", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn-sa", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn cam", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn cameroon", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn gh", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn ng", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn nigeria", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn rwanda", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn sa", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn syria", R.drawable.ic_operator_mtn);
        nameIcons.put("mtn uganda", R.drawable.ic_operator_mtn);
        nameIcons.put("mts", R.drawable.ic_operator_mts);
        nameIcons.put("mts rus", R.drawable.ic_operator_mts);
        nameIcons.put("mts-rus", R.drawable.ic_operator_mts);
        nameIcons.put("mts.by", R.drawable.ic_operator_mts);
        nameIcons.put("mts by", R.drawable.ic_operator_mts);
        nameIcons.put("mts ukr", R.drawable.ic_operator_mts);
        nameIcons.put("o2", R.drawable.ic_operator_o2);
        nameIcons.put("o2 - cz", R.drawable.ic_operator_o2);
        nameIcons.put("o2 - de", R.drawable.ic_operator_o2);
        nameIcons.put("o2 - de+", R.drawable.ic_operator_o2);
        nameIcons.put("o2 - sk", R.drawable.ic_operator_o2);
        nameIcons.put("o2 - uk", R.drawable.ic_operator_o2);
        nameIcons.put("o2-de", R.drawable.ic_operator_o2);
        nameIcons.put("o2-de+", R.drawable.ic_operator_o2);
        nameIcons.put("o2-cz", R.drawable.ic_operator_o2);
        nameIcons.put("o2 family", R.drawable.ic_operator_o2);
        nameIcons.put("o2 irl", R.drawable.ic_operator_o2);
        nameIcons.put("ooredoo", R.drawable.ic_operator_ooredoo);
        nameIcons.put("ooredoo tn", R.drawable.ic_operator_ooredoo);
        nameIcons.put("orange", R.drawable.ic_operator_orange);
        nameIcons.put("orange b", R.drawable.ic_operator_orange);
        nameIcons.put("orange f", R.drawable.ic_operator_orange);
        nameIcons.put("orange pl", R.drawable.ic_operator_orange);
        nameIcons.put("orange sn", R.drawable.ic_operator_orange);
        // One name may contain another and still map to a different drawable. Here "play
        // (t-mobile)" gives the play icon, not the t-mobile one, because lookup uses the whole
        // string and never searches for a substring.
        nameIcons.put("play", R.drawable.ic_operator_play);
        nameIcons.put("play (plus)", R.drawable.ic_operator_play);
        nameIcons.put("play (t-mobile)", R.drawable.ic_operator_play);
        nameIcons.put("play(t-mobile)", R.drawable.ic_operator_play);
        nameIcons.put("plus", R.drawable.ic_operator_plus);
        nameIcons.put("sfr", R.drawable.ic_operator_sfr);
        nameIcons.put("f sfr", R.drawable.ic_operator_sfr);
        nameIcons.put("swisscom", R.drawable.ic_operator_swisscom);
        nameIcons.put("telcel", R.drawable.ic_operator_telcel);
        nameIcons.put("tele2", R.drawable.ic_operator_tele2);
        nameIcons.put("tele2 ee", R.drawable.ic_operator_tele2);
        nameIcons.put("tele2 lt", R.drawable.ic_operator_tele2);
        nameIcons.put("tele2 lv", R.drawable.ic_operator_tele2);
        nameIcons.put("tele2 nl", R.drawable.ic_operator_tele2);
        nameIcons.put("tele2 ru", R.drawable.ic_operator_tele2);
        nameIcons.put("tele2 se", R.drawable.ic_operator_tele2);
        nameIcons.put("telkomsel", R.drawable.ic_operator_telkomsel);
        nameIcons.put("ind telkomsel", R.drawable.ic_operator_telkomsel);
        nameIcons.put("tim", R.drawable.ic_operator_tim);
        nameIcons.put("i tim", R.drawable.ic_operator_tim);
        nameIcons.put("turkcell", R.drawable.ic_operator_turkcell);
        nameIcons.put("tr turkcell", R.drawable.ic_operator_turkcell);
        nameIcons.put("turk telekom", R.drawable.ic_operator_turk_telekom);
        nameIcons.put("t-mobile", R.drawable.ic_operator_tmobile);
        nameIcons.put("t-mobile.pl", R.drawable.ic_operator_tmobile);
        nameIcons.put("t-mobile a", R.drawable.ic_operator_tmobile);
        nameIcons.put("t-mobile cz", R.drawable.ic_operator_tmobile);
        nameIcons.put("t-mobile d", R.drawable.ic_operator_tmobile);
        nameIcons.put("t-mobile h", R.drawable.ic_operator_tmobile);
        nameIcons.put("t-mobile nl", R.drawable.ic_operator_tmobile);
        nameIcons.put("t-mobile uk", R.drawable.ic_operator_tmobile);
        nameIcons.put("telekom.de", R.drawable.ic_operator_tmobile);
        nameIcons.put("telekom.ro", R.drawable.ic_operator_tmobile);
        nameIcons.put("telekom sk", R.drawable.ic_operator_tmobile);
        nameIcons.put("telekom hu", R.drawable.ic_operator_tmobile);
        nameIcons.put("telenor", R.drawable.ic_operator_telenor);
        nameIcons.put("telenor bg", R.drawable.ic_operator_telenor);
        nameIcons.put("telenor dk", R.drawable.ic_operator_telenor);
        nameIcons.put("telenor hu", R.drawable.ic_operator_telenor);
        nameIcons.put("telenor pakistan", R.drawable.ic_operator_telenor);
        nameIcons.put("telenor pk", R.drawable.ic_operator_telenor);
        nameIcons.put("telenor se", R.drawable.ic_operator_telenor);
        nameIcons.put("telenor srb", R.drawable.ic_operator_telenor);
        nameIcons.put("n telenor", R.drawable.ic_operator_telenor);
        nameIcons.put("velcom", R.drawable.ic_operator_velcom);
        nameIcons.put("verizon", R.drawable.ic_operator_verizon);
        nameIcons.put("verizon wireless", R.drawable.ic_operator_verizon);
        nameIcons.put("vodafone", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone.de", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone au", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone cz", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone eg", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone es", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone gr", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone hu", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone ie", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone it", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone in", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone mt", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone nl", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone nz", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone p", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone qatar", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone ro", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone tr", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone ua", R.drawable.ic_operator_vodafone);
        nameIcons.put("vodafone uk", R.drawable.ic_operator_vodafone);
        nameIcons.put("wind", R.drawable.ic_operator_wind);
        nameIcons.put("wind gr", R.drawable.ic_operator_wind);
        nameIcons.put("i wind", R.drawable.ic_operator_wind);
        // The yota drawable, like the jio and movistar ones, appears only in the name table. No
        // code lookup here ever returns it; it can only be reached through getIconForName.
        nameIcons.put("yota", R.drawable.ic_operator_yota);
    }

    /**
     * Returns the drawable id stored for the exact code, or null when the code is null, empty or
     * not in the table. The result is an Integer, so a caller that assigns it to an int without a
     * null check gets a NullPointerException on unboxing for any unknown code.
     */
    public static Integer getIconForCode(String operatorCode) {
        // TextUtils.isEmpty is true for null and for a zero-length string, so this guard keeps
        // null away from the map. A code made only of spaces passes the guard and then just
        // misses, since no key holds spaces.
        if (TextUtils.isEmpty(operatorCode)) return null;
        // No normalization is applied, so the code must match a key character for character. "
        // 20801" with a leading space returns null, while "20801" returns the orange drawable id.
        return codeIcons.get(operatorCode);
    }

    /**
     * Reports whether getIconForCode would return non-null for the same input. The two agree
     * because both use the same empty check and the same exact key, and every stored value is a
     * non-null resource id, so containsKey being true means get returns a value.
     */
    public static boolean hasIconForCode(String operatorCode) {
        // Mirrors the guard in getIconForCode. Changing one guard without the other would let the
        // two methods disagree for null or empty input.
        if (TextUtils.isEmpty(operatorCode)) return false;
        return codeIcons.containsKey(operatorCode);
    }

    /**
     * Normalizes a name and looks it up in the name table, returning the drawable id or null.
     * Trace for "Vodafone IT|roaming": the cut keeps "Vodafone IT", trim leaves it unchanged, and
     * lowercasing gives "vodafone it", which is a key, so the vodafone id is returned.
     */
    public static Integer getIconForName(String operatorName) {
        // A null or zero-length name returns null before any string method is called. A name of
        // only spaces gets past this check but trims to an empty string, and no key is empty, so
        // it also returns null.
        if (TextUtils.isEmpty(operatorName)) return null;
        // Only the part before the first '|' is looked up
        if (operatorName.contains("|"))
            operatorName = operatorName.substring(0, operatorName.indexOf('|'));
        // Trimming comes after the cut, so spaces next to the '|' are dropped: "MTN NG | x"
        // becomes "mtn ng", which is a key. A name starting with '|' reduces to an empty string
        // and yields null. Locale.ROOT keeps lowercasing independent of the device language; under
        // a Turkish default locale, toLowerCase() would turn the 'I' in "TIM" into a dotless i and
        // miss the "tim" key.
        return nameIcons.get(operatorName.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Boolean twin of getIconForName that must apply the same cut, trim and lowercase steps. If
     * either method's normalization changes alone, a name could be reported as having an icon
     * while getIconForName returns null for it, or the reverse.
     */
    public static boolean hasIconForName(String operatorName) {
        if (TextUtils.isEmpty(operatorName)) return false;
        // The contains check comes first so that indexOf always finds a '|' and gives a valid end
        // index. Without it, indexOf would return -1 for a name with no '|', and substring(0, -1)
        // would throw StringIndexOutOfBoundsException.
        if (operatorName.contains("|"))
            operatorName = operatorName.substring(0, operatorName.indexOf('|'));
        // Every stored value is non-null, so containsKey here gives the same answer as
        // getIconForName(name) != null. For example, " Free " is true after it is trimmed to
        // "free".
        return nameIcons.containsKey(operatorName.trim().toLowerCase(Locale.ROOT));
    }
}
