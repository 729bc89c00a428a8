import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Kept after loading so entries that were not preloaded can be read by reopening the same
     * resource.
     */
    static String archivePath;
    /**
     * Number of offsets in the header. One fewer entry is readable, because each size comes from
     * the next offset.
     */
    static int archiveEntryCount;
    /**
     * Offsets are measured from the first byte after the header, not from the start of the file.
     */
    static int[] archiveOffsets;
    /**
     * Null unless the archive was loaded with preload. Slots for zero-size entries and for the
     * last index stay null.
     */
    static byte[][] archiveData;
    static int value1;
    static int value2;
    static boolean flag1;
    static boolean flag2;
    static Tile[] units;
    static Sprite2[] sprites;
    static boolean flag3;
    static int value3;
    static int value4;
    static int value5 = -1;
    static int value6 = -1;
    static int value7 = 0;
    static int value8;
    static boolean flag4;
    static int value9;
    static int value10;
    static Sprite[] spriteSet1;
    static Sprite[] spriteSet2;
    static Sprite[] spriteSet3;
    static Sprite[] spriteSet4;
    static Sprite[] spriteSet5;
    static Sprite[] spriteSet6;
    static Sprite[] spriteSet7;
    static Sprite[] spriteSet8;
    static Sprite2[] sprite2Set1;
    static Sprite2[] sprite2Set2;
    static Sprite[] spriteSet9;
    static Image[] images1;
    static Image[] images2;
    static boolean flag5;
    static boolean flag6;
    static int value11;
    static int value12;
    static boolean flag7;
    static boolean flag8;
    static boolean flag9;
    static boolean flag10;
    static boolean flag11;
    static int value13;
    static int value14;
    static int value15;
    static int value16;
    static int value17;
    static int value18;
    static boolean flag12;
    static boolean flag13;
    static int value19;
    static int value20;
    static int value21;
    static int value22;
    static boolean flag14;
    static int value23;
    static boolean flag15;
    static boolean flag16;
    static boolean flag17;
    static boolean flag18;
    static int value24;
    static short[] shorts1;
    static boolean flag19;
    static int value25;
    static int value26;
    static boolean flag20;
    static int value27;
    static boolean flag21;
    static int value28;
    static int value29;
    static int value30;
    static int value31;
    static int value32;
    static int value33;
    static boolean flag22 = false;
    static boolean flag23;
    static boolean flag24;
    static boolean flag25;
    static boolean flag26;
    static boolean flag27;
    static boolean flag28;
    static boolean flag29;
    static boolean flag30;
    static boolean flag31;
    static int value34;
    static boolean flag32;
    static boolean flag33;
    static int value35;
    static int value36;
    static boolean flag34;
    static boolean[] flags1;
    static boolean[] flags2;
    static boolean flag35;
    static int value37;
    static boolean flag36 = false;
    static boolean flag37;
    static boolean flag38;
    static int value38;
    static int value39;
    static boolean flag39;
    static boolean flag40 = false;
    static int value40 = 0;
    static int value41 = 0;
    static int value42 = 0;
    static int value43 = 0;
    static boolean flag41 = false;
    static int value44 = 0;
    static boolean flag42 = false;
    static boolean flag43 = false;
    static int value45 = 0;
    static boolean flag44;
    static int value46;
    static int value47;
    static int value48;
    static int value49;
    static int value50;
    static int value51;
    static int value52;
    static int value53 = 0;
    static int value54 = 0;
    static int value55 = 1;
    static int value56 = 0;
    static byte[] bytes1;
    static boolean flag45;
    static boolean flag46;
    static boolean flag47;
    static boolean flag48 = false;
    static boolean flag49;
    static boolean flag50;
    static boolean flag51;
    static boolean flag52;
    static boolean flag53 = true;
    static boolean flag54 = true;
    static boolean flag55 = true;
    static boolean flag56 = true;
    static boolean flag57 = true;
    static boolean flag58;
    static boolean flag59;
    static int value57;
    static int value58;
    static int value59;
    static int value60;
    static int value61;
    static boolean flag60 = false;
    static boolean flag61;
    static boolean flag62;
    static boolean flag63;
    static boolean flag64;
    static int value62;
    static int value63;
    static boolean flag65;
    static int value64;
    static int value65;
    static int value66;
    static int value67;
    static int value68;
    static int value69;
    static int value70;
    static int value71;
    static boolean flag66;
    static boolean flag67 = false;
    static boolean flag68;
    static boolean flag69;
    static int[] values1 = new int[13];
    static long longValue1;
    static Sprite2 currentSprite2;
    static int value72;
    static int[] values2 = new int[11];
    static Image[] images3;
    static int value73 = -1;
    static boolean flag70;
    static boolean flag71;
    static int value74;
    static int value75;
    static boolean flag72 = false;
    static int value76;
    static int value77;
    static boolean flag73;
    static int value78 = 120;
    static int value79 = 0;
    static int value80;
    static int value81 = 0;
    static int value82 = 0;
    static byte[] bytes2;
    static byte[] bytes3;
    static int value83 = 0;
    static int value84 = 0;
    static int value85 = 0;
    static int value86 = 0;
    static int[] values3 = {1500, 4500, 9300, 16300};
    static int value87;
    static int value88;
    static int value89;
    static boolean flag74;
    static int value90;
    static byte[][] byteTable1 = {{3, 18, 17, 99}, {3, 13, 15, 13}, {4, 16, 15, 13, 16}, {3, 98, 97, 13}};
    static int value91;
    static int value92;
    static int value93;
    static boolean flag75;
    static int value94;
    static boolean flag76;
    static int value95;
    static int value96;
    static byte[] bytes4 = {0, 0, 0, 0, 0};
    static int value97;
    static int value98;
    static boolean flag77;
    static boolean flag78;
    static boolean flag79;
    static byte[][] byteTable2;
    static boolean flag80;
    static int value99;
    static boolean flag81;
    static boolean[] flags3 = new boolean[8];
    static int value100;
    static boolean flag82;
    static int[] values4 = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean flag83;
    static int value101;
    static byte[] bytes5 = {4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2};
    static boolean flag84 = true;
    static int value102;
    static boolean flag85;
    static boolean flag86;
    static int value103;
    static boolean flag87;
    static int value104;
    static boolean flag88;
    static int[] values5 = {10, 15, 20, 25, 30, 0};
    static boolean flag89;
    static boolean flag90;
    static boolean flag91;
    static boolean flag92;
    static boolean flag93;
    static boolean flag94;
    static boolean flag95;
    static byte byteValue1;
    static int value105;
    static boolean flag96;
    static boolean flag97;
    static boolean flag98;
    static boolean flag99;
    static int value106 = -1;
    static boolean flag100;
    static int value107;
    static boolean flag101;
    static int value108;
    static int value109;
    static int value110;
    static int value111 = -1;
    static boolean flag102 = false;
    // Punctuation and accented characters in font glyph order
    static byte[] specialChars = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
            -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
            42, 60, 61, 62, -33, -47};
    static int value112;
    static byte[] bytes6;
    static int value113;
    static int value114;
    static boolean flag103;
    static boolean flag104;
    static int value115;
    static int value116;
    static boolean flag105;
    static boolean flag106;
    static byte[] bytes7;
    static byte[] bytes8;
    static byte[] bytes9;
    static byte[] bytes10;
    static byte[] bytes11;
    static int value117;
    static int value118;
    static int value119;
    static boolean flag107;
    static int[] values6;
    static int value120;
    static int value121;
    static int value122;
    static int value123;
    static int value124;
    static int value125;
    static boolean flag108;
    static boolean flag109;
    static int value126;
    static int value127;
    static boolean flag110;
    static int value128;
    static int value129;
    static int value130;
    static boolean flag111;
    static boolean flag112;
    static boolean flag113;
    static int value131;
    static boolean flag114;
    static int value132;
    static int value133;
    static int value134;
    static int value135;
    static int value136;
    static int value137;
    static int value138;
    static int value139;
    static int value140;
    static boolean flag115;
    static boolean flag116;
    static boolean flag117;
    static int value141;
    static int value142;
    static int value143;
    static int value144;
    static byte[] bytes12;
    static int value145;
    static int value146;
    static int value147;
    static int value148;
    static int[] values7;
    static boolean flag118;
    static boolean flag119;
    static boolean flag120;
    static boolean flag121;
    static boolean flag122;
    static boolean flag123;
    static int value149;
    static int value150;
    static boolean flag124;
    static boolean flag125;
    static boolean flag126;
    static boolean flag127;
    static boolean flag128;
    static boolean flag129;
    static boolean flag130;
    static int[] values8;
    static boolean flag131;
    static boolean flag132;
    static boolean flag133;
    static boolean flag134;
    static int value151;
    static boolean flag135;
    static boolean flag136;
    static int value152;
    static int value153;
    static int value154;
    static int value155;
    static int value156;
    static int value157;
    static boolean flag137;
    static int value158;
    static int value159;
    static int value160;
    static int[] values9;
    static int value161;
    static int value162;
    static boolean flag138;
    static int value163;
    static int value164;
    static boolean flag139;
    static boolean flag140;
    static int value165;
    static int value166;
    static int value167;
    static boolean flag141;
    static int value168;
    static int value169;
    static int value170;
    static boolean flag142;
    static int value171;
    static int value172;
    static boolean flag143;
    static boolean flag144;
    static int value173;
    static int value174;
    static boolean flag145;
    static int value175;
    static int value176;
    static int value177;
    static boolean flag146;
    static boolean flag147;
    static int value178;
    static int value179;
    static boolean flag148;
    static int value180;
    static int value181;
    static int value182;
    static int value183;
    static boolean flag149;
    static int value184;
    static int value185;
    static int value186;
    static int value187;
    static boolean flag150;
    static boolean flag151;
    static boolean flag152;
    static int value188;
    static int value189;
    static int value190;
    static int value191;
    static int value192;
    static int value193;
    static int value194;
    static int value195;
    static int value196;
    static int value197;
    static int value198;
    static int value199;
    static int value200;
    static int value201;
    static byte byteValue2;
    static byte byteValue3;
    static int value202;
    static int value203;
    static int value204;
    static int value205;
    static boolean flag153;
    static boolean flag154;
    static boolean flag155;
    static boolean flag156;
    static int value206;
    static byte[] bytes13;
    static byte[] bytes14;
    static int value207;
    static byte[][] byteTable3;
    static byte[][] byteTable4;
    static int[] values10;
    static int value208;
    static int value209;
    static boolean flag157;
    static boolean flag158;
    static byte[] bytes15;
    static int value210;
    static int value211;
    static boolean flag159;
    static int value212;
    static int value213;
    static int value214;
    static int value215;
    static int value216;
    static int value217;
    static int value218;
    static int value219;
    static boolean flag160;
    static boolean flag161;
    static boolean flag162;
    static boolean flag163;
    static boolean flag164;
    static boolean flag165;
    static boolean flag166;
    static boolean flag167;
    static boolean flag168;
    static boolean flag169;
    static boolean flag170;
    static boolean flag171;
    static int value220;
    static int value221;
    static int value222;
    static int[] values11;
    static int value223;
    static int[] values12;
    static boolean flag172;
    static boolean flag173;
    static int value224;
    static int value225;
    static boolean flag174;
    static boolean flag175;
    static int value226;
    static int value227;
    static int value228;
    static boolean flag176;
    static int value229;
    static int value230;
    static int value231;
    static int value232;
    static int value233;
    static byte byteValue4;
    static int value234;
    static int value235;
    static int value236;
    static int value237;
    static int value238;
    static int value239;
    static int value240;
    static int value241;
    static boolean flag177;
    static int[][] table1;
    static int[][] table2;
    static int value242;
    static int value243;
    static int value244;
    static int value245;
    static int value246;
    static int value247;
    static int value248;
    static int value249;
    static byte[][] byteTable5;
    static int value250;
    static int value251;
    static int value252;
    static int value253;
    static boolean flag178;
    static int value254;
    static int value255;
    static int value256;
    static int value257;
    static byte[] bytes16;
    static boolean[] flags4;
    static boolean flag179;
    static int value258;
    static int value259;
    static int value260;
    static int value261;
    static int value262;
    static boolean flag180;
    static boolean flag181;
    static boolean flag182;
    static boolean flag183;
    static boolean flag184;
    static int value263;
    static int value264;
    static int[] values13;
    static int value265;
    static int value266;
    static int value267;
    static byte[] bytes17;
    static int value268;
    static int value269;
    static int value270;
    static int value271;
    static int value272;
    static boolean flag185;
    static boolean flag186;
    static boolean flag187;
    static int value273;
    static int value274;
    static int value275;
    static int value276;
    static int value277;
    static boolean flag188;
    static int value278;
    static int value279;
    static boolean flag189;
    static int value280;
    static int value281;
    static boolean flag190;
    static int value282;
    static byte[] bytes18;
    static int value283;
    static int value284;
    static int value285;
    static int value286;
    static int value287;
    static int value288;
    static boolean[] flags5;
    static int value289;
    static int value290;
    static int value291;
    static int value292;
    static int value293;
    static int value294;
    static byte[][] byteTable6;
    static int value295;
    static int value296;
    static boolean flag191;
    static int value297;
    static int value298;
    static int value299;
    static int value300;
    static int value301;
    static int value302;
    static int value303;
    static int value304;
    static int value305;
    static int value306;
    static boolean flag192;
    static boolean flag193;
    static int value307;
    static int value308;
    static int value309;
    static int value310;
    static int value311;
    static boolean flag194;
    static boolean flag195;
    static boolean flag196;
    static int value312;
    static int value313;
    static int value314;
    static int value315;
    static int[] values14;
    static int value316;
    static int value317;
    static int value318;
    static int value319;
    static int value320;
    static int value321;
    static int value322;
    static int[][] table3;
    static int value323;
    static int value324;
    static boolean flag197;
    static int value325;
    static int value326;
    static int value327;
    static int value328;
    static int value329;
    static int value330;
    static int value331;
    static int value332;
    static int value333;
    static int value334;
    static int value335;
    static int value336;
    static boolean flag198;
    static int value337;
    static int value338;
    static boolean flag199;
    static int value339;
    static boolean[] flags6;
    static boolean[] flags7;
    static short[] shorts2;
    static int value340;
    static int value341;
    static int[][] table4;
    static int[][][] nestedTable;
    static int[][] table5;
    static boolean[] flags8;
    static byte[] bytes19;
    static int value342;
    static boolean flag200;
    static byte[] bytes20;
    static int value343;
    static int value344;
    static int value345;
    static int value346;
    static int value347;
    static int value348;
    static int value349;
    static int value350;
    static boolean flag201;
    static boolean flag202;
    static int value351;
    static int value352;
    static int value353;
    static int value354;
    static int value355;
    static int value356;
    static int value357;
    static int value358;
    static boolean flag203;
    static int value359;
    static int value360;
    static int value361;
    static byte[] bytes21;
    static byte[] bytes22;
    static byte[] bytes23;
    static byte[] bytes24;
    static byte[] bytes25;
    static byte[][] byteTable7;
    static byte[] bytes26;
    static int value362;
    static int value363;
    static int value364;
    static boolean flag204;
    static boolean flag205;
    static boolean flag206;
    static boolean flag207;
    static int value365;
    static boolean flag208;
    static int value366;
    static int value367;
    static int value368;
    static int value369;
    static int value370;
    static boolean flag209;
    static boolean flag210;
    static int value371;
    static int value372;
    static boolean flag211;
    static boolean flag212;
    static int value373;
    static int value374;
    static boolean flag213;
    static boolean flag214;
    static boolean flag215;
    static boolean flag216;
    static boolean flag217;
    static boolean flag218;
    static boolean flag219;
    static boolean flag220;
    static boolean flag221;
    static byte[] bytes27;
    static byte[] bytes28;
    static int[] values15;
    static int[][] table6;
    static byte[][] byteTable8;
    static byte[] bytes29;
    static int[][] table7;
    static byte[] bytes30;
    static byte[] bytes31;
    static byte[] bytes32;
    static byte[] bytes33;
    static byte[] bytes34;
    static byte[] bytes35;
    static byte[] bytes36;
    static int[] values16;
    static int value375;
    static boolean flag222;
    static int value376;
    static boolean flag223;
    static int value377;
    static int value378;
    static int value379;
    static boolean flag224;
    static int value380;
    private static String storedText;
    private static int value381;
    static Graphics graphics;
    private long longValue6;
    static byte[] bytes37;
    static byte[] bytes38;
    static boolean flag225;
    static long longValue2;
    private boolean flag230 = false;
    static long longValue3;
    static long longValue4;
    private static long startTimeMillis;
    static long longValue5;
    static boolean flag226;
    static boolean flag227;
    static boolean flag228;
    static boolean flag229;

    static {
        int[][] pairs = {{121372672, 12089424}, {175374336, 12089424}, {1182597120, 12089424}, {1530658816, 12089424},
                {-1774452736, 12089424}};
        value119 = 0;
        values6 = new int[]{0, 1};
        value125 = 0;
        flag108 = false;
        flag109 = false;
        value126 = 0;
        value127 = 0;
        flag110 = false;
        value128 = 0;
        value129 = 0;
        value130 = 0;
        flag111 = true;
        flag112 = true;
        value131 = 0;
        flag114 = false;
        value132 = 0;
        value133 = 0;
        value134 = -1;
        value135 = 0;
        value138 = 0;
        value139 = 0;
        value140 = -1;
        flag115 = false;
        flag116 = false;
        flag117 = false;
        value141 = 0;
        value142 = 0;
        value144 = 0;
        value147 = 0;
        value148 = 0;
        flag118 = false;
        flag119 = false;
        flag120 = false;
        flag121 = false;
        flag122 = false;
        flag123 = false;
        value149 = 0;
        value150 = 0;
        flag124 = false;
        flag125 = false;
        flag126 = false;
        flag127 = false;
        flag128 = false;
        flag129 = false;
        flag130 = false;
        flag131 = false;
        flag132 = false;
        flag133 = false;
        flag134 = false;
        value151 = 0;
        flag135 = true;
        value152 = 0;
        value153 = 0;
        value154 = 0;
        value155 = 0;
        value156 = 0;
        value157 = 0;
        value158 = -1;
        flag141 = false;
        flag142 = false;
        value171 = 0;
        value172 = 0;
        flag143 = false;
        flag144 = false;
        value173 = 0;
        value181 = 0;
        value182 = 0;
        value183 = 0;
        value184 = 0;
        value185 = 0;
        value186 = 0;
        value187 = 0;
        flag150 = false;
        flag151 = false;
        flag152 = false;
        value188 = 0;
        value189 = 0;
        value190 = 0;
        value191 = 0;
        value192 = 0;
        value193 = 0;
        value194 = 0;
        value195 = 0;
        value196 = 0;
        value197 = 0;
        value198 = 0;
        value206 = 1;
        byteTable3 = new byte[][]{{1, 9, 15, 21}, {2, 6, 10, 14, 18, 22}, {3, 7, 17, 19}, {5, 12, 13, 23, 24},
                {4, 8, 11, 16, 20}};
        byteTable4 = new byte[][]{{22, 4}, {19, 6}, {21, 4}, {25, 5}, {20, 5}};
        values10 = new int[6];
        flag169 = false;
        flag170 = false;
        value220 = 0;
        value221 = 0;
        value222 = 0;
        value223 = 0;
        flag172 = false;
        flag173 = false;
        flag174 = false;
        flag175 = false;
        flag176 = false;
        value232 = -1;
        flag177 = false;
        flag178 = false;
        value257 = 0;
        value271 = 0;
        value272 = 0;
        flag185 = false;
        flag186 = false;
        flag187 = false;
        value273 = 0;
        value275 = 0;
        value276 = 0;
        bytes18 = new byte[]{3, 3, 3, 3, 2, 1, 3, 3, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 3, 2, 3, 2, 1, 1, 3, 3, 2, 2, 2, 1, 1, 1,
                3, 1, 2, 3, 3, 1, 3, 1, 2, 1, 2, 2, 1, 2, 2, 3, 2, 3, 2, 2, 3, 1, 3, 3, 2, 2, 3, 3, 2, 3, 3, 2, 2, 1, 2,
                1, 1, 1, 1, 1, 1, 3, 2, 1, 1, 3, 1, 3, 3, 3, 1, 1, 3, 1, 2, 3, 3, 3, 2, 1};
        value283 = -1;
        value287 = 0;
        value288 = 0;
        byteTable6 = new byte[][]{{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
        value306 = 0;
        flag192 = false;
        flag193 = false;
        value349 = 0;
        flag202 = false;
        value351 = 0;
        value352 = 0;
        flag209 = false;
        flag210 = true;
        flag220 = false;
        bytes27 = new byte[]{3, 2, 8, 4, 5, 9, 3, 3, 3, 5, 5, 9, 5, 5, 3, 5, 4, 3};
        bytes28 = null;
        table6 = new int[][]{{2, 0, 1}, {2, 0, 1}, {3, 0, 1}, {4, 0, 1}, {3}};
        byteTable8 = new byte[][]{{3, 1}, {3, 1}, {1, 3}, {1, 2}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {0, 0}, {1, 1}, {2, 1},
                {1, 2}};
        bytes29 = new byte[]{2, 2, 1, 3, 0, 3, 0, 2, 0, 0, 3, 1};
        table7 = new int[][]{{-1}, {0, 5, 2, 1, 25, 30, 2, 35, 50, 9, 0, 0, -1, 10, 1, 10, 25, 15, 8, 0, 0},
                {0, 20, 15, 1, 10, 15, 2, 5, 7, 9, 25, 12, -1, 30, 20, 10, 10, 20, 8, 0, 0},
                {0, 20, 15, 1, 5, 5, 2, 10, 5, 9, 25, 5, -1, 40, 20, 10, 10, 20, 8, 0, 5},
                {0, 20, 15, 1, 5, 0, 2, 10, 5, 9, 15, 40, -1, 40, 20, 10, 10, 20, 8, 0, 5}};
        bytes34 = new byte[]{0, 1};
        values16 = new int[6];
        graphics = null;
        flag225 = false;
        longValue3 = 0L;
        longValue4 = 0L;
        // Captured once, when the class is first initialised, not when a canvas is created.
        startTimeMillis = System.currentTimeMillis();
        longValue5 = 0L;
        flag226 = true;
        flag227 = false;
        flag228 = false;
        flag229 = true;
    }

    // Archive layout: 2-byte little-endian entry count, then one 4-byte little-endian offset per entry, then the data
    static final boolean loadArchive(String path, boolean preload) {
        // Clearing first means a failed load never leaves the previous archive's offsets paired
        // with the new path. After a failure the fields can hold a partial header, so callers
        // should check the result.
        clearArchive();
        archivePath = path;
        try {
            // Requests collection so the arrays dropped by clearArchive can be reclaimed before
            // the new tables are allocated.
            System.gc();
            // Class.getResourceAsStream resolves a path without a leading slash relative to the
            // java.lang package, because "a" is a String. Archive paths therefore need to start
            // with "/". A missing resource returns null, the next read throws, and the method
            // returns false.
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);
            System.gc();
            // At end of stream read() returns -1, and the mask turns that into 255, so a truncated
            // header gives large values instead of an exception. The count is unsigned, from 0 to
            // 65535.
            archiveEntryCount = resourceAsStream.read() & 0xff;
            archiveEntryCount += (resourceAsStream.read() & 0xff) << 8;
            archiveOffsets = new int[archiveEntryCount];
            for (int i = 0; i < archiveEntryCount; i++) {
                archiveOffsets[i] = resourceAsStream.read() & 0xff;
                archiveOffsets[i] += (resourceAsStream.read() & 0xff) << 8;
                archiveOffsets[i] += (resourceAsStream.read() & 0xff) << 16;
                // Each offset is built from four little-endian bytes, for example 0A 00 00 00
                // gives 10. A top byte of 0x80 or more makes the int negative.
                archiveOffsets[i] += (resourceAsStream.read() & 0xff) << 24;
            }
            // When preload is false, only the offset table stays in memory, and each lookup
            // reopens the resource through archivePath.
            if (preload) {
                archiveData = new byte[archiveEntryCount][];
                // These reads run in order with no skipping. Each entry lands in its own slot only
                // when the offsets start at 0 and never decrease, and a zero-size entry consumes
                // nothing. The last slot is never filled because it has no following offset to
                // give it a size.
                for (int i = 0; i < archiveEntryCount - 1; i++) {
                    int size;
                    if ((size = archiveOffsets[i + 1] - archiveOffsets[i]) > 0) {
                        archiveData[i] = new byte[size];
                        resourceAsStream.read(archiveData[i]);
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops all archive state. Afterwards getArchiveEntry returns null for every index until
     * loadArchive succeeds again.
     */
    static final void clearArchive() {
        archivePath = null;
        archiveOffsets = null;
        archiveData = (byte[][]) null;
        archiveEntryCount = 0;
        System.gc();
    }

    // Returns an entry from the preloaded data, or reads it from the resource when nothing is preloaded
    static final byte[] getArchiveEntry(int index, boolean copy) {
        // Out-of-range indices return null rather than throwing. After clearArchive the count is
        // 0, so every index is out of range.
        if (index >= 0 && index < archiveEntryCount - 1) {
            int size;
            // An entry's size is the gap to the next offset, so the last offset only marks where
            // the data ends. Usable indices run from 0 to archiveEntryCount - 2, and an entry
            // whose size is zero yields null.
            if ((size = archiveOffsets[index + 1] - archiveOffsets[index]) == 0) {
                return null;
            }
            if (archiveData != null) {
                if (copy) {
                    byte[] entry = new byte[size];
                    System.arraycopy(archiveData[index], 0, entry, 0, size);
                    return entry;
                }
                // Without copy this returns the preloaded array itself, so any change the caller
                // makes shows up in every later lookup of the same index.
                return archiveData[index];
            }
            // Nothing is preloaded here, so the resource is reopened for each call and a new array
            // is always returned, whatever copy says. Any read failure is swallowed, and the
            // caller gets null.
            byte[] entry = null;
            try {
                InputStream resourceAsStream;
                (resourceAsStream = "a".getClass().getResourceAsStream(archivePath)).skip(2 + 4 * archiveEntryCount + archiveOffsets[index]);
                entry = new byte[size];
                resourceAsStream.read(entry);
                resourceAsStream.close();
            } catch (Exception e) {}
            System.gc();
            return entry;
        }
        return null;
    }
}
