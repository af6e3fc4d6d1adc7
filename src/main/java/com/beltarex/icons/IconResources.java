/*
 * Gathers Android drawable resource ids into public static final int fields of the nested
 * Drawables class, each copied from the generated R.drawable field of the same name. The numbered
 * run ic_43 to ic_140 supplies the values that SignalIconMap files under keys -43 to -140, and
 * ic_unknown supplies its fallback. Each constant is plain data with no behaviour, so the only way
 * to break this class is to let a field name and a drawable name drift apart.
 */
package com.beltarex.icons;

/**
 * Holds the drawable ids under the names this package uses. R is neither qualified nor imported,
 * so it resolves to the generated R in com.beltarex.icons. Moving this class to another
 * package breaks every field.
 */
public final class IconResources {

    /**
     * Drawables is the only holder of the ids, and the outer class declares nothing else. Its
     * fields are set in textual order when Drawables is first initialized. None depends on
     * another, so reordering or regrouping them changes no value.
     */
    public static final class Drawables {

        /**
         * Each field here needs a drawable resource with exactly the same name in this package's
         * resources, because R.drawable gets one field per drawable. Deleting or renaming the
         * drawable without changing this line makes the class fail to compile.
         */
        public static final int ic_43 = R.drawable.ic_43;
        /**
         * The numbered run has no gaps: 98 fields, one for each integer from 43 through 140.
         * SignalIconMap refers to each of them by name, so removing one here breaks its
         * compilation, not just its lookup.
         */
        public static final int ic_44 = R.drawable.ic_44;
        public static final int ic_45 = R.drawable.ic_45;
        public static final int ic_46 = R.drawable.ic_46;
        public static final int ic_47 = R.drawable.ic_47;
        public static final int ic_48 = R.drawable.ic_48;
        public static final int ic_49 = R.drawable.ic_49;
        public static final int ic_50 = R.drawable.ic_50;
        public static final int ic_51 = R.drawable.ic_51;
        public static final int ic_52 = R.drawable.ic_52;
        public static final int ic_53 = R.drawable.ic_53;
        public static final int ic_54 = R.drawable.ic_54;
        public static final int ic_55 = R.drawable.ic_55;
        public static final int ic_56 = R.drawable.ic_56;
        public static final int ic_57 = R.drawable.ic_57;
        public static final int ic_58 = R.drawable.ic_58;
        public static final int ic_59 = R.drawable.ic_59;
        public static final int ic_60 = R.drawable.ic_60;
        public static final int ic_61 = R.drawable.ic_61;
        public static final int ic_62 = R.drawable.ic_62;
        public static final int ic_63 = R.drawable.ic_63;
        public static final int ic_64 = R.drawable.ic_64;
        public static final int ic_65 = R.drawable.ic_65;
        public static final int ic_66 = R.drawable.ic_66;
        public static final int ic_67 = R.drawable.ic_67;
        public static final int ic_68 = R.drawable.ic_68;
        public static final int ic_69 = R.drawable.ic_69;
        public static final int ic_70 = R.drawable.ic_70;
        public static final int ic_71 = R.drawable.ic_71;
        public static final int ic_72 = R.drawable.ic_72;
        public static final int ic_73 = R.drawable.ic_73;
        public static final int ic_74 = R.drawable.ic_74;
        public static final int ic_75 = R.drawable.ic_75;
        public static final int ic_76 = R.drawable.ic_76;
        public static final int ic_77 = R.drawable.ic_77;
        public static final int ic_78 = R.drawable.ic_78;
        public static final int ic_79 = R.drawable.ic_79;
        public static final int ic_80 = R.drawable.ic_80;
        public static final int ic_81 = R.drawable.ic_81;
        public static final int ic_82 = R.drawable.ic_82;
        public static final int ic_83 = R.drawable.ic_83;
        public static final int ic_84 = R.drawable.ic_84;
        public static final int ic_85 = R.drawable.ic_85;
        public static final int ic_86 = R.drawable.ic_86;
        public static final int ic_87 = R.drawable.ic_87;
        public static final int ic_88 = R.drawable.ic_88;
        public static final int ic_89 = R.drawable.ic_89;
        public static final int ic_90 = R.drawable.ic_90;
        public static final int ic_91 = R.drawable.ic_91;
        public static final int ic_92 = R.drawable.ic_92;
        public static final int ic_93 = R.drawable.ic_93;
        public static final int ic_94 = R.drawable.ic_94;
        public static final int ic_95 = R.drawable.ic_95;
        public static final int ic_96 = R.drawable.ic_96;
        public static final int ic_97 = R.drawable.ic_97;
        public static final int ic_98 = R.drawable.ic_98;
        public static final int ic_99 = R.drawable.ic_99;
        public static final int ic_100 = R.drawable.ic_100;
        public static final int ic_101 = R.drawable.ic_101;
        public static final int ic_102 = R.drawable.ic_102;
        public static final int ic_103 = R.drawable.ic_103;
        public static final int ic_104 = R.drawable.ic_104;
        public static final int ic_105 = R.drawable.ic_105;
        public static final int ic_106 = R.drawable.ic_106;
        public static final int ic_107 = R.drawable.ic_107;
        public static final int ic_108 = R.drawable.ic_108;
        public static final int ic_109 = R.drawable.ic_109;
        public static final int ic_110 = R.drawable.ic_110;
        public static final int ic_111 = R.drawable.ic_111;
        public static final int ic_112 = R.drawable.ic_112;
        public static final int ic_113 = R.drawable.ic_113;
        public static final int ic_114 = R.drawable.ic_114;
        public static final int ic_115 = R.drawable.ic_115;
        public static final int ic_116 = R.drawable.ic_116;
        public static final int ic_117 = R.drawable.ic_117;
        public static final int ic_118 = R.drawable.ic_118;
        public static final int ic_119 = R.drawable.ic_119;
        public static final int ic_120 = R.drawable.ic_120;
        public static final int ic_121 = R.drawable.ic_121;
        public static final int ic_122 = R.drawable.ic_122;
        public static final int ic_123 = R.drawable.ic_123;
        public static final int ic_124 = R.drawable.ic_124;
        public static final int ic_125 = R.drawable.ic_125;
        public static final int ic_126 = R.drawable.ic_126;
        public static final int ic_127 = R.drawable.ic_127;
        public static final int ic_128 = R.drawable.ic_128;
        public static final int ic_129 = R.drawable.ic_129;
        public static final int ic_130 = R.drawable.ic_130;
        public static final int ic_131 = R.drawable.ic_131;
        public static final int ic_132 = R.drawable.ic_132;
        public static final int ic_133 = R.drawable.ic_133;
        public static final int ic_134 = R.drawable.ic_134;
        public static final int ic_135 = R.drawable.ic_135;
        public static final int ic_136 = R.drawable.ic_136;
        public static final int ic_137 = R.drawable.ic_137;
        public static final int ic_138 = R.drawable.ic_138;
        public static final int ic_139 = R.drawable.ic_139;
        /**
         * ic_140 closes the run and matches the lowest key, -140, in SignalIconMap. A new ic_141
         * would be reachable through getIcon only after a matching put is added there.
         */
        public static final int ic_140 = R.drawable.ic_140;

        /**
         * ic_strength_unknown and ic_unknown are separate resources with distinct ids, and
         * SignalIconMap's fallback uses ic_unknown, not this one.
         */
        public static final int ic_strength_unknown = R.drawable.ic_strength_unknown;
        /**
         * SignalIconMap.getIcon returns this for any level with no entry, such as 0, -42 or -141,
         * so its callers still get a drawable id for values outside the table.
         */
        public static final int ic_unknown = R.drawable.ic_unknown;

        /**
         * Resource ids come from the build's resource compiler and can change between builds.
         * These ints therefore suit direct use in the running app rather than storage in files or
         * databases.
         */
        public static final int ic_0 = R.drawable.ic_0;
        public static final int ic_1 = R.drawable.ic_1;
        public static final int ic_2 = R.drawable.ic_2;
        public static final int ic_3 = R.drawable.ic_3;
        public static final int ic_4 = R.drawable.ic_4;
        public static final int ic_5 = R.drawable.ic_5;
        public static final int ic_6 = R.drawable.ic_6;
        public static final int ic_7 = R.drawable.ic_7;
        public static final int ic_8 = R.drawable.ic_8;
        public static final int ic_9 = R.drawable.ic_9;
        public static final int ic_m = R.drawable.ic_m;
        /**
         * bg follows the same copy-from-R pattern but has no number and no ic_ prefix, so it sits
         * outside the numbered run.
         */
        public static final int bg = R.drawable.bg;
    }

}
