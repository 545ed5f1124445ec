/*
 * Checks decision helpers without a window: version comparison, parsing of the OS list JSON, drive
 * sizes as each host reports them, parsing of Windows tool output, the App.config written to a
 * drive, and the mapping from a primary download address to its fallback. Each test builds its own
 * input, and only the App.config test touches the file system, under HOME.
 */
package com.valnotec.valnotec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnotec.valnotec.commands.SetIdCommand;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.CloudImageUrls;
import com.valnotec.valnotec.utils.MacOSInfoMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The rules that the Start, update and download jobs decide by.
 */
class RulesTest {
    static final Path HOME = FxTestSupport.newHome();

    @Test
    void versionsCompareByNumberPerPart() {
        // 1.9 is below 1.10 because parts are compared as numbers (9 < 10), not as text, where
        // "1.9" would sort after "1.10".
        assertTrue(Util.isVersionLessThan("1.9", "1.10"));
        // A missing trailing part does not make a version lower: 1.2 against 1.2.0 gives false.
        assertFalse(Util.isVersionLessThan("1.2", "1.2.0"));
        assertFalse(Util.isVersionLessThan("2.0.0", "1.9.9"));
        // Empty or null input gives false rather than an exception.
        assertFalse(Util.isVersionLessThan("", "1.0"));
        assertFalse(Util.isVersionLessThan("1.9.0", null));
    }

    /**
     * Builds a list with the same entry under "intel" and under the given key; preboot is pasted
     * in raw, so the caller decides whether it is quoted text or a bare JSON boolean.
     */
    private static String osList(String appleKey, String preboot) {
        String entry = "{\"os\":\"X\",\"oslink\":\"X.dmg\",\"recommended\":\"true\",\"dmg_version\":\"1\","
                + "\"preboot_name\":\"p.zip\",\"is_preboot_required\":" + preboot + ",\"is_restore_via_script\":\"false\"}";
        return "{\"intel\":[" + entry + "],\"" + appleKey + "\":[" + entry + "]}";
    }

    @Test
    void osListNeedsIntelAndAppleSiliconListsWithTextFlags() {
        // The key "m" is read into getM3(), and the text "TRUE" counts as true regardless of case.
        MacOSInfo info = MacOSInfoMapper.parseAndTransformJson(osList("m", "\"TRUE\""));
        assertEquals(1, info.getM3().size());
        assertTrue(info.getM3().get(0).isPrebootRequired());
        // A list named "m3" instead of "m", or a bare boolean instead of text, makes the whole
        // parse give null.
        assertNull(MacOSInfoMapper.parseAndTransformJson(osList("m3", "\"true\"")));
        assertNull(MacOSInfoMapper.parseAndTransformJson(osList("m", "true")));
    }

    @Test
    void driveSizesAreReadPerHost() {
        ExternalDrive mac = new ExternalDrive();
        // The Mac form gives the size in TB, turned into GB by multiplying by 1024: 1.5 × 1024 =
        // 1536.0.
        mac.setSize(new MacOsChecker(), "0: GUID_partition_scheme *1.5 TB disk4");
        assertEquals(1536.0, mac.getSize());
        ExternalDrive windows = new ExternalDrive();
        // The Windows form is a byte count divided by 1024³ and rounded to two places:
        // 500107862016 / 1073741824 = 465.7627..., kept as 465.76.
        windows.setSize(new WindowsOsChecker(), "500107862016");
        assertEquals(465.76, windows.getSize());
        assertEquals("465.76 GB", windows.getFormattedSizeWithUnit());
    }

    @Test
    void windowsToolOutputIsParsed() {
        // The file system is matched regardless of case ("ntfs" finds NTFS), giving volume F; when
        // no line matches, the result is null.
        assertEquals("F", WinPEUSBMaker.parseFileSystem("Volume: E, FileSystem: FAT32\nVolume: F, FileSystem: NTFS\n", "ntfs").get("Volume").asText());
        assertNull(WinPEUSBMaker.parseFileSystem("Volume: E, FileSystem: FAT32", "NTFS"));
        // The disk row whose media type is removable is picked, here index 2 over the fixed disk
        // 0.
        assertEquals(2, WinPEUSBMaker.parseDiskInfo("Index  MediaType\n0  Fixed hard disk media\n2  Removable Media\n").get("Index").asInt());
        // The answer is trimmed and uppercased, so " gpt\r\n" gives GPT; text that is not a known
        // type gives Unknown.
        assertEquals("GPT", WinPEUSBMaker.parsePartitionTypeResponse(" gpt\r\n"));
        assertEquals("Unknown", WinPEUSBMaker.parsePartitionTypeResponse("Basic"));
        assertEquals("set id=ebd0a0a2-b9e5-4433-87c0-68b6b72699c7", new SetIdCommand("ebd0a0a2-b9e5-4433-87c0-68b6b72699c7").getCmd()[0]);
    }

    @Test
    void appConfigKeepsPortAndOsVersionReadableAndTheAccountEncrypted() throws Exception {
        ExternalDrive drive = new ExternalDrive();
        drive.setPortNumber("12");
        Path folder = Files.createDirectories(HOME.resolve("drive"));
        // The folder is passed with a trailing slash, and App.config is written inside it.
        Util.savePortNumberConfig(folder + "/", new ConfigProperties("tech@example.com", "s3cret", "14.6.1"), drive);

        String config = Files.readString(folder.resolve("App.config"));
        // The port is the first line, in plain text, while the account's name and password must
        // not appear as plain text anywhere in the file.
        assertTrue(config.startsWith("portNumber=12\n"));
        assertFalse(config.contains("tech@example.com") || config.contains("s3cret"));
        assertEquals("14.6.1", Util.readDmgVersionFromAppConfig(folder.toString()));
        // A folder with no App.config gives an empty version, not an exception.
        assertEquals("", Util.readDmgVersionFromAppConfig(HOME.toString()));
    }

    @Test
    void onlyCdnAddressesHaveAFallback() {
        // primary takes the path with a leading slash and fallback takes it without one; both must
        // name the same file.
        assertEquals(CloudImageUrls.fallback("a/b.zip"), CloudImageUrls.toFallbackUrl(CloudImageUrls.primary("/a/b.zip")));
        // An address not built by primary has no fallback and gives null.
        assertNull(CloudImageUrls.toFallbackUrl("https://files.vendor.example/winCheck.zip"));
    }
}
