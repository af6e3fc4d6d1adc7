/*
 * Turns an integer level into a drawable id. A static initializer fills a SparseIntArray with 98
 * entries, with key -N pointing at IconResources.Drawables.ic_N for every N from 43 to 140.
 * getIcon answers each call with one lookup and returns ic_unknown for keys outside that set. The
 * table is built once when the class initializes and is only read afterwards, so calls need no
 * setup and no particular order.
 */
package com.beltarex.icons;

import android.util.SparseIntArray;

public class SignalIconMap {

    /**
     * SparseIntArray maps int to int without boxing, keeps its keys sorted and answers get by
     * binary search. It is not synchronized, which holds up here because only the static
     * initializer writes it, and class initialization completes before any getIcon call from any
     * thread.
     */
    private static SparseIntArray codeToIcon = new SparseIntArray();
    static {
        // Keys are negative while field names use the magnitude, so level -43 maps to ic_43.
        // Entries go in from -43 downward, the reverse of the ascending key order SparseIntArray
        // keeps. put places each key at its sorted position, so the order of these lines does not
        // affect any lookup.
        codeToIcon.put(-43, IconResources.Drawables.ic_43);
        codeToIcon.put(-44, IconResources.Drawables.ic_44);
        codeToIcon.put(-45, IconResources.Drawables.ic_45);
        codeToIcon.put(-46, IconResources.Drawables.ic_46);
        codeToIcon.put(-47, IconResources.Drawables.ic_47);
        codeToIcon.put(-48, IconResources.Drawables.ic_48);
        codeToIcon.put(-49, IconResources.Drawables.ic_49);
        codeToIcon.put(-50, IconResources.Drawables.ic_50);
        codeToIcon.put(-51, IconResources.Drawables.ic_51);
        codeToIcon.put(-52, IconResources.Drawables.ic_52);
        codeToIcon.put(-53, IconResources.Drawables.ic_53);
        codeToIcon.put(-54, IconResources.Drawables.ic_54);
        codeToIcon.put(-55, IconResources.Drawables.ic_55);
        codeToIcon.put(-56, IconResources.Drawables.ic_56);
        codeToIcon.put(-57, IconResources.Drawables.ic_57);
        codeToIcon.put(-58, IconResources.Drawables.ic_58);
        codeToIcon.put(-59, IconResources.Drawables.ic_59);
        codeToIcon.put(-60, IconResources.Drawables.ic_60);
        codeToIcon.put(-61, IconResources.Drawables.ic_61);
        codeToIcon.put(-62, IconResources.Drawables.ic_62);
        codeToIcon.put(-63, IconResources.Drawables.ic_63);
        codeToIcon.put(-64, IconResources.Drawables.ic_64);
        codeToIcon.put(-65, IconResources.Drawables.ic_65);
        codeToIcon.put(-66, IconResources.Drawables.ic_66);
        codeToIcon.put(-67, IconResources.Drawables.ic_67);
        codeToIcon.put(-68, IconResources.Drawables.ic_68);
        codeToIcon.put(-69, IconResources.Drawables.ic_69);
        codeToIcon.put(-70, IconResources.Drawables.ic_70);
        codeToIcon.put(-71, IconResources.Drawables.ic_71);
        codeToIcon.put(-72, IconResources.Drawables.ic_72);
        codeToIcon.put(-73, IconResources.Drawables.ic_73);
        codeToIcon.put(-74, IconResources.Drawables.ic_74);
        codeToIcon.put(-75, IconResources.Drawables.ic_75);
        codeToIcon.put(-76, IconResources.Drawables.ic_76);
        codeToIcon.put(-77, IconResources.Drawables.ic_77);
        codeToIcon.put(-78, IconResources.Drawables.ic_78);
        codeToIcon.put(-79, IconResources.Drawables.ic_79);
        codeToIcon.put(-80, IconResources.Drawables.ic_80);
        codeToIcon.put(-81, IconResources.Drawables.ic_81);
        codeToIcon.put(-82, IconResources.Drawables.ic_82);
        codeToIcon.put(-83, IconResources.Drawables.ic_83);
        codeToIcon.put(-84, IconResources.Drawables.ic_84);
        codeToIcon.put(-85, IconResources.Drawables.ic_85);
        codeToIcon.put(-86, IconResources.Drawables.ic_86);
        codeToIcon.put(-87, IconResources.Drawables.ic_87);
        codeToIcon.put(-88, IconResources.Drawables.ic_88);
        codeToIcon.put(-89, IconResources.Drawables.ic_89);
        // Every integer between -43 and -140 has its own entry, so the table is a dense run with
        // no intervals: -90 finds ic_90 and nothing else.
        codeToIcon.put(-90, IconResources.Drawables.ic_90);
        codeToIcon.put(-91, IconResources.Drawables.ic_91);
        codeToIcon.put(-92, IconResources.Drawables.ic_92);
        codeToIcon.put(-93, IconResources.Drawables.ic_93);
        codeToIcon.put(-94, IconResources.Drawables.ic_94);
        codeToIcon.put(-95, IconResources.Drawables.ic_95);
        codeToIcon.put(-96, IconResources.Drawables.ic_96);
        codeToIcon.put(-97, IconResources.Drawables.ic_97);
        codeToIcon.put(-98, IconResources.Drawables.ic_98);
        codeToIcon.put(-99, IconResources.Drawables.ic_99);
        codeToIcon.put(-100, IconResources.Drawables.ic_100);
        codeToIcon.put(-101, IconResources.Drawables.ic_101);
        codeToIcon.put(-102, IconResources.Drawables.ic_102);
        codeToIcon.put(-103, IconResources.Drawables.ic_103);
        codeToIcon.put(-104, IconResources.Drawables.ic_104);
        codeToIcon.put(-105, IconResources.Drawables.ic_105);
        codeToIcon.put(-106, IconResources.Drawables.ic_106);
        codeToIcon.put(-107, IconResources.Drawables.ic_107);
        codeToIcon.put(-108, IconResources.Drawables.ic_108);
        codeToIcon.put(-109, IconResources.Drawables.ic_109);
        codeToIcon.put(-110, IconResources.Drawables.ic_110);
        codeToIcon.put(-111, IconResources.Drawables.ic_111);
        codeToIcon.put(-112, IconResources.Drawables.ic_112);
        codeToIcon.put(-113, IconResources.Drawables.ic_113);
        codeToIcon.put(-114, IconResources.Drawables.ic_114);
        codeToIcon.put(-115, IconResources.Drawables.ic_115);
        codeToIcon.put(-116, IconResources.Drawables.ic_116);
        codeToIcon.put(-117, IconResources.Drawables.ic_117);
        codeToIcon.put(-118, IconResources.Drawables.ic_118);
        codeToIcon.put(-119, IconResources.Drawables.ic_119);
        codeToIcon.put(-120, IconResources.Drawables.ic_120);
        codeToIcon.put(-121, IconResources.Drawables.ic_121);
        codeToIcon.put(-122, IconResources.Drawables.ic_122);
        codeToIcon.put(-123, IconResources.Drawables.ic_123);
        codeToIcon.put(-124, IconResources.Drawables.ic_124);
        codeToIcon.put(-125, IconResources.Drawables.ic_125);
        codeToIcon.put(-126, IconResources.Drawables.ic_126);
        codeToIcon.put(-127, IconResources.Drawables.ic_127);
        codeToIcon.put(-128, IconResources.Drawables.ic_128);
        codeToIcon.put(-129, IconResources.Drawables.ic_129);
        codeToIcon.put(-130, IconResources.Drawables.ic_130);
        codeToIcon.put(-131, IconResources.Drawables.ic_131);
        codeToIcon.put(-132, IconResources.Drawables.ic_132);
        codeToIcon.put(-133, IconResources.Drawables.ic_133);
        codeToIcon.put(-134, IconResources.Drawables.ic_134);
        codeToIcon.put(-135, IconResources.Drawables.ic_135);
        codeToIcon.put(-136, IconResources.Drawables.ic_136);
        codeToIcon.put(-137, IconResources.Drawables.ic_137);
        codeToIcon.put(-138, IconResources.Drawables.ic_138);
        codeToIcon.put(-139, IconResources.Drawables.ic_139);
        // This is the last entry; the table now spans 98 keys from -140 up to -43.
        codeToIcon.put(-140, IconResources.Drawables.ic_140);
    }

    /**
     * The lookup matches exactly, with no clamping to the ends and no rounding to a neighbour.
     * getIcon(-43) returns ic_43, while getIcon(-42), getIcon(-141), getIcon(0) and any positive
     * level return ic_unknown. Each call costs one binary search over the 98 sorted keys.
     */
    public static int getIcon(int level) {
        // The two-argument get returns its second argument when the key is missing, which is how
        // ic_unknown becomes the fallback without a separate contains check.
        return codeToIcon.get(level, IconResources.Drawables.ic_unknown);
    }


}
