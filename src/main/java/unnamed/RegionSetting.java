/*
 * Holds one static, mutable choice shared by every engine in the process.
 */
package unnamed;

/// Which IM area the engine logs in to; AUTO follows the agent's region
public class RegionSetting {
    public enum RegionType { AUTO, CN, OVERSEA }

    public static RegionType current = RegionType.AUTO;
}
