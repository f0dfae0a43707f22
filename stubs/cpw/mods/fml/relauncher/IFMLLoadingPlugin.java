// Stand-in for FML's coremod interface (Forge, not served by any registry): only what HookLoader uses.
package cpw.mods.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin
{
    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();

    /**
     * No runtime retention, unlike FML, so reflection finds none of these.
     */
    @interface Name
    {
        String value();
    }

    @interface TransformerExclusions
    {
        String[] value();
    }

    @interface SortingIndex
    {
        int value();
    }
}
