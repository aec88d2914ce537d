/*
 * Picks speed-test servers from hardcoded tables for one test mode at a time. getServersList
 * filters its table by the caller's country code and mode. It then widens to other countries on
 * the same continent (via getContinentForISOCountryCode), and failing that to every server whose
 * rf flag is set, using supportsMode to filter and containsServer to skip repeats. Finally it
 * trims the list to one latency server or five download/upload servers. getOfflineUserServer
 * instead looks up one entry by numeric ID in a second table, and neither method keeps state
 * between calls.
 */
package testinternet.speedtest.internetspeed;

import java.util.ArrayList;
import java.util.Locale;

public class OfflineServerHelper
{
    // 服务器选项
    public static int SERVER_MODE_UNKNOWN = 0;
    public static int SERVER_MODE_LATENCY = 1;
    public static int SERVER_MODE_DOWNLOAD = 2;
    public static int SERVER_MODE_UPLOAD = 3;

    // 返回ISO国家代码所属的大洲
    // 返回的值：1-AF, 2-NA, 3-SA, 4-AS, 5-EU, 6-AN(及未知代码), 7-OC
    public static int getContinentForISOCountryCode(String ccode)
    {
        // Only the Europe cases leave this value in place; every other branch, including default,
        // overwrites it.
        int result = 5; // 欧洲

        // Matching is exact and case-sensitive, so "de" falls to default and yields 6 while "DE"
        // yields 5; getServersList upper-cases its input before calling this. A null code makes
        // the string switch throw NullPointerException.
        switch(ccode)
        {
            // Europe
            case "EU":
            case "AD":
            case "AL":
            case "AT":
            case "AX":
            case "BA":
            case "BE":
            case "BG":
            case "BY":
            case "CH":
            case "CY":
            case "CZ":
            case "DE":
            case "DK":
            case "EE":
            case "ES":
            case "FI":
            case "FO":
            case "FR":
            case "GB":
            case "GE":
            case "GG":
            case "GI":
            case "GL":
            case "GR":
            case "HR":
            case "HU":
            case "IE":
            case "IM":
            case "IS":
            case "IT":
            case "JE":
            case "KZ":
            case "LI":
            case "LT":
            case "LU":
            case "LV":
            case "MC":
            case "MD":
            case "ME":
            case "MK":
            case "MT":
            case "NL":
            case "NO":
            case "PL":
            case "PT":
            case "RO":
            case "RS":
            case "RU":
            case "SE":
            case "SI":
            case "SJ":
            case "SK":
            case "SM":
            case "UA":
            case "VA":
                break;

            // Africa
            case "AO":
            case "BF":
            case "BJ":
            case "BW":
            case "CD":
            case "CF":
            case "CG":
            case "CI":
            case "CM":
            case "CV":
            case "DJ":
            case "DZ":
            case "EG":
            case "EH":
            case "ER":
            case "ET":
            case "GA":
            case "GF":
            case "GH":
            case "GM":
            case "GN":
            case "GQ":
            case "GW":
            case "KE":
            case "KM":
            case "LR":
            case "LS":
            case "LY":
            case "MA":
            case "MG":
            case "ML":
            case "MR":
            case "MU":
            case "MW":
            case "MZ":
            case "NA":
            case "NE":
            case "NG":
            case "RW":
            case "SD":
            case "SH":
            case "SL":
            case "SN":
            case "SO":
            case "ST":
            case "SZ":
            case "TD":
            case "TG":
            case "TN":
            case "TZ":
            case "UG":
            case "YT":
            case "ZA":
            case "ZM":
            case "ZW":
                result = 1;
                break;

            // North America
            case "AG":
            case "AI":
            case "AN":
            case "BB":
            case "BL":
            case "BM":
            case "BS":
            case "BZ":
            case "CA":
            case "CR":
            case "CU":
            case "DM":
            case "DO":
            case "GD":
            case "GP":
            case "GT":
            case "HN":
            case "HT":
            case "JM":
            case "KN":
            case "KY":
            case "LC":
            case "MF":
            case "MP":
            case "MQ":
            case "MS":
            case "MX":
            case "NI":
            case "PA":
            case "PM":
            case "PR":
            case "SV":
            case "TC":
            case "US":
            case "VC":
            case "VG":
            case "VI":
                result = 2;
                break;

            // South America
            case "AR":
            case "AW":
            case "BO":
            case "BR":
            case "CL":
            case "CO":
            case "EC":
            case "FK":
            case "GS":
            case "GY":
            case "PE":
            case "PY":
            case "SR":
            case "TT":
            case "UY":
            case "VE":
                result = 3;
                break;

            // Asia
            case "AE":
            case "AF":
            case "AM":
            case "AZ":
            case "BD":
            case "BH":
            case "BI":
            case "BN":
            case "BT":
            case "BV":
            case "CN":
            case "HK":
            case "ID":
            case "IL":
            case "IN":
            case "IO":
            case "IQ":
            case "IR":
            case "JO":
            case "JP":
            case "KG":
            case "KH":
            case "KP":
            case "KR":
            case "KW":
            case "LA":
            case "LB":
            case "LK":
            case "MM":
            case "MN":
            case "MO":
            case "MV":
            case "MY":
            case "NP":
            case "OM":
            case "PH":
            case "PK":
            case "PS":
            case "QA":
            case "RE":
            case "SA":
            case "SC":
            case "SG":
            case "SY":
            case "TH":
            case "TJ":
            case "TL":
            case "TM":
            case "TR":
            case "TW":
            case "UZ":
            case "VN":
            case "YE":
                result = 4;
                break;

            // Oceania
            case "AS":
            case "AU":
            case "CC":
            case "CK":
            case "CX":
            case "FJ":
            case "FM":
            case "GU":
            case "KI":
            case "MH":
            case "NC":
            case "NF":
            case "NR":
            case "NU":
            case "NZ":
            case "PF":
            case "PG":
            case "PN":
            case "PW":
            case "SB":
            case "TK":
            case "TO":
            case "TV":
            case "UM":
            case "VU":
            case "WF":
            case "WS":
                result = 7;
                break;

            // Antarctica and unknown codes
            default:
                // Any code not listed above lands here, so an unrecognised or malformed code is
                // treated as its own region and never matches a listed country's continent.
                result = 6;
                break;
        }

        return result;
    }

    // 检查服务器是否支持列表中指定的模式
    private static boolean supportsMode(OfflineServerItem item, int mode)
    {
        // Each mode is checked against its own flag only, so an entry with lt=true and dl=false
        // qualifies for mode 1 but not mode 2.
        return ((item.getLt() && mode == SERVER_MODE_LATENCY) ||
                (item.getDl() && mode == SERVER_MODE_DOWNLOAD) ||
                (item.getUl() && mode == SERVER_MODE_UPLOAD));
    }

    // 检查有问题的主机, 类型是否存在于服务器列表中
    private static boolean containsServer(ArrayList<ServerItemWithStatus> fallback, OfflineServerItem server, int mode)
    {
        boolean foundItem = false;

        for(int j = 0; j < fallback.size(); j++)
        {
            // A linear scan that counts an entry as present only when host, port and mode all
            // match; the same URL under another port or mode is not a duplicate.
            if(
                    fallback.get(j).getHost().equals(server.getUrl()) &&
                            fallback.get(j).getPort() == server.getPort() &&
                            fallback.get(j).getType() == mode
                    )
            {
                foundItem = true;
                break;
            }
        }

        return foundItem;
    }

    // 获取可用的离线服务器列表
    // 这里是硬编码的备用服务器
    public static ArrayList<ServerItemWithStatus> getServersList(String ccode, int mode)
    {
        // Normalises the code so it can match the upper-case country values stored in the table
        // below.
        ccode = ccode.toUpperCase(Locale.ROOT);

        ArrayList<OfflineServerItem> offlineLocalServers = new ArrayList<>();
        ArrayList<ServerItemWithStatus> result = new ArrayList<>();

        String fileName = "";

        // Latency and upload hit the same script, while download fetches a different file.
        if(mode == SERVER_MODE_LATENCY || mode == SERVER_MODE_UPLOAD)
        {
            fileName = "speedtest.php";
        }
        else if(mode == SERVER_MODE_DOWNLOAD)
        {
            fileName = "simple.download.test";
        }

        // url, port, country, lt, dl, ul, rf
        offlineLocalServers.add(new OfflineServerItem("http://lw.us.netprobe.example/vtester/" + fileName, 8080, "US", true, true, true, true));
        offlineLocalServers.add(new OfflineServerItem("http://sfo.us.netprobe.example/vtester/" + fileName, 8080, "US", true, true, true, true));
        offlineLocalServers.add(new OfflineServerItem("http://br.netprobe.example/" + fileName, 8080, "BR", true, false, true, false));
        offlineLocalServers.add(new OfflineServerItem("http://lw.us.netprobe.example/vtester/" + fileName, 8080, "BR", false, true, false, true));
        offlineLocalServers.add(new OfflineServerItem("http://sfo.us.netprobe.example/vtester/" + fileName, 8080, "BR", false, true, false, true));
        offlineLocalServers.add(new OfflineServerItem("http://delhi.netprobe.example/" + fileName, 8080, "IN", true, true, true, true));
        offlineLocalServers.add(new OfflineServerItem("http://kolkata.netprobe.example/" + fileName, 8080, "IN", true, true, true, true));
        offlineLocalServers.add(new OfflineServerItem("http://hkg.netprobe.example/" + fileName, 8080, "CN", true, true, true, true));

        offlineLocalServers.add(new OfflineServerItem("http://waw1.ovh.netprobe.example/vtester/" + fileName, 8080, "PL", true, true, true, false));
        offlineLocalServers.add(new OfflineServerItem("http://waw2.ovh.netprobe.example/vtester/" + fileName, 8080, "PL", true, true, true, false));
        offlineLocalServers.add(new OfflineServerItem("http://waw3.ovh.netprobe.example/vtester/" + fileName, 8080, "PL", true, true, true, false));
        offlineLocalServers.add(new OfflineServerItem("http://ru2.netprobe.example/vtester/" + fileName, 8080, "RU", true, true, true, false));

        offlineLocalServers.add(new OfflineServerItem("http://lw.nl.netprobe.example/vtester/" + fileName, 8080, "NL", true, true, true, true));
        offlineLocalServers.add(new OfflineServerItem("http://gigate.netprobe.example/vtester/" + fileName, 8080, "FR", true, true, true, true));
        offlineLocalServers.add(new OfflineServerItem("http://pt1.netprobe.example/vtester/" + fileName, 8080, "FR", true, true, true, true));
        offlineLocalServers.add(new OfflineServerItem("http://edu.netprobe.example/vtester/" + fileName, 8080, "FR", true, true, true, true));
        offlineLocalServers.add(new OfflineServerItem("http://edu2.netprobe.example/vtester/" + fileName, 8080, "FR", true, true, true, true));

        ArrayList<ServerItemWithStatus> fallback = new ArrayList<>();
        int i;

        for(i = 0; i < offlineLocalServers.size(); i++)
        {
            // First pass: entries tagged with the caller's own country that serve this mode.
            // Duplicates are not filtered here, so a country with two entries for one host would
            // list it twice.
            if(offlineLocalServers.get(i).getCountry().equals(ccode) && supportsMode(offlineLocalServers.get(i), mode))
            {
                fallback.add(new ServerItemWithStatus(offlineLocalServers.get(i).getUrl(), offlineLocalServers.get(i).getPort(), mode));
            }
        }

        // The regional pass also runs for "BR" and "RU" even when own-country entries were found,
        // so those lists get topped up. For example, "RU" in download mode gives ru2 first and
        // then lw.nl, gigate, pt1 and edu, after which the cap of 5 drops edu2.
        if(fallback.size() == 0 || ccode.equals("BR") || ccode.equals("RU"))
        {
            // 添加所有具有另一个相同区域的指定国家位置的服务器, 但不要重复添加相同的主机
            for (i = 0; i < offlineLocalServers.size(); i++) {
                // Adds rf-flagged entries from other countries on the same continent without
                // repeating a host/port already chosen. Example: "DE" has no own entries, maps to
                // 5, and the rf entries in 5 are lw.nl plus the four FR hosts; download therefore
                // gets all five, latency just lw.nl.
                if (supportsMode(offlineLocalServers.get(i), mode) && offlineLocalServers.get(i).getRf() &&
                        getContinentForISOCountryCode(ccode) == getContinentForISOCountryCode(offlineLocalServers.get(i).getCountry()) &&
                        !ccode.equals(offlineLocalServers.get(i).getCountry()) &&
                        !containsServer(fallback, offlineLocalServers.get(i), mode)) {

                    fallback.add(new ServerItemWithStatus(offlineLocalServers.get(i).getUrl(), offlineLocalServers.get(i).getPort(), mode));
                }
            }
        }

        if(fallback.size() == 0)
        {
            // 没有相同的大陆服务器可以替代，添加所有服务器
            for (i = 0; i < offlineLocalServers.size(); i++)
            {
                // Last resort when neither own-country nor same-continent entries exist, as with
                // an unknown code mapped to 6. Download then collects lw.us, sfo.us (their BR
                // copies are skipped as duplicates), delhi, kolkata, hkg and further entries,
                // before the cap keeps the first five.
                if(supportsMode(offlineLocalServers.get(i), mode) &&
                        offlineLocalServers.get(i).getRf() &&
                        !containsServer(fallback, offlineLocalServers.get(i), mode)
                    )
                {
                    fallback.add(new ServerItemWithStatus(offlineLocalServers.get(i).getUrl(), offlineLocalServers.get(i).getPort(), mode));
                }
            }
        }

        // 仅添加最多N台服务器
        int maxLatencyServers = 0;

        // Cap on how many servers are returned; an unknown mode leaves it at 0, so the result is
        // empty.
        if(mode == SERVER_MODE_LATENCY) // 延迟
        {
            maxLatencyServers = 1;
        }
        else if(mode == SERVER_MODE_DOWNLOAD || mode == SERVER_MODE_UPLOAD)
        {
            maxLatencyServers = 5;
        }

        // Copies the first min(cap, fallback.size()) entries in insertion order, so own-country
        // servers always come before regional ones, and regional ones before global ones.
        if(maxLatencyServers <= fallback.size())
        {
            for (i = 0; i < maxLatencyServers; i++) result.add(fallback.get(i));

            return result;
        }
        else
        {
            for (i = 0; i < fallback.size(); i++) result.add(fallback.get(i));

            return result;
        }
    }

    // 按用户输入的serverID获取离线UserServer
    public static ArrayList<ServerItemWithStatus> getOfflineUserServer(String serverID, int mode)
    {
        ArrayList<UserServerItem> localServers = new ArrayList<>();
        ArrayList<ServerItemWithStatus> result = new ArrayList<>();

        String fileName = "";

        if(mode == SERVER_MODE_LATENCY || mode == SERVER_MODE_UPLOAD)
        {
            fileName = "speedtest.php";
        }
        else if(mode == SERVER_MODE_DOWNLOAD)
        {
            fileName = "simple.download.test";
        }

        // 离线测试用的服务器: id, 名称, 服务器
        localServers.add(new UserServerItem(0, "PL - Warsaw 1, OVH", new ServerItem("http://waw1.ovh.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(1, "PL - Warsaw 2, OVH", new ServerItem("http://waw2.ovh.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(2, "PL - Warsaw 3, OVH", new ServerItem("http://waw3.ovh.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(3, "PL - Poznan, Orange", new ServerItem("http://poz-s1.speedtest.orange.pl/b-speed/" + fileName, 443), true));
        localServers.add(new UserServerItem(4, "PL - Warsaw, Orange", new ServerItem("http://war-s1.speedtest.orange.pl/b-speed/" + fileName, 443), true));

        localServers.add(new UserServerItem(5, "US - Washington", new ServerItem("http://lw.us.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(6, "US - San Francisco", new ServerItem("http://sfo.us.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(7, "IN - New Delhi", new ServerItem("http://delhi.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(8, "IN - Kolkata", new ServerItem("http://kolkata.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(9, "BR - Sao Paulo", new ServerItem("http://br.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(10, "FR - Strasburg", new ServerItem("http://gigate.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(11, "RU - Moscow", new ServerItem("http://ru2.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(12, "NL - Amsterdam", new ServerItem("http://lw.nl.netprobe.example/vtester/" + fileName, 8080), true));
        localServers.add(new UserServerItem(13, "CN - Hongkong", new ServerItem("http://hkg.netprobe.example/vtester/" + fileName, 8080), true));

        // IDs are compared as decimal strings, so "5" matches entry 5 but "05" or " 5" match
        // nothing. A null serverID throws NullPointerException.
        for(int i = 0; i < localServers.size(); i++)
        {
            if(serverID.equals(Integer.valueOf(localServers.get(i).getID()).toString()))
            {
                // Stops at the first match, so the result holds either one server or none; an
                // unknown ID returns an empty list rather than null.
                result.add(new ServerItemWithStatus(localServers.get(i).getServer(), mode, false));
                break;
            }
        }

        return result;
    }
}
