/*
 * An immutable value holding one room-control report: two flags, then the mode, three levels and
 * five settings.
 */
package unnamed;

// The room controls that the box reports, in the order SongListReceiver reads them.
public final class DeviceCapabilities
{
    public final boolean enabled;
    public final boolean panelVisible;
    public final int mode;
    public final int firstLevel;
    public final int secondLevel;
    public final int thirdLevel;
    public final int firstSetting;
    public final int secondSetting;
    public final int thirdSetting;
    public final int fourthSetting;
    public final int fifthSetting;

    /**
     * Arguments are positional, in field order; swapping two int arguments still compiles but puts
     * values under the wrong names.
     */
    public DeviceCapabilities(boolean enabled, boolean panelVisible, int mode, int firstLevel, int secondLevel, int thirdLevel,
                              int firstSetting, int secondSetting, int thirdSetting, int fourthSetting, int fifthSetting)
    {
        this.enabled = enabled;
        this.panelVisible = panelVisible;
        this.mode = mode;
        this.firstLevel = firstLevel;
        this.secondLevel = secondLevel;
        this.thirdLevel = thirdLevel;
        this.firstSetting = firstSetting;
        this.secondSetting = secondSetting;
        this.thirdSetting = thirdSetting;
        this.fourthSetting = fourthSetting;
        this.fifthSetting = fifthSetting;
    }
}
