// Stand-in for the kd.bos platform class, which can't be had here: entity metadata read from the app's metadata file.
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    /** The metadata file: one entity a line, as number, app, table and kind (basedata or bill). */
    private static final String METADATA_FILE = "metadata/entities.txt";
    private static final Map<String, MainEntityType> TYPES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                MetadataServiceHelper.class.getClassLoader().getResourceAsStream(METADATA_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length == 4 && !cols[0].startsWith("#")) {
                    TYPES.put(cols[0], "basedata".equals(cols[3]) ? new BasedataEntityType(cols[0], cols[1], cols[2]) : new MainEntityType(cols[0], cols[1], cols[2]));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("元数据文件读取失败: " + METADATA_FILE, e);
        }
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("实体不存在: " + entityNumber);
        }
        return type;
    }

    /** The apps that the metadata file's entities belong to. */
    public static Set<String> getApps() {
        Set<String> apps = new HashSet<>();
        for (MainEntityType type : TYPES.values()) {
            apps.add(type.getAppId());
        }
        return apps;
    }
}
