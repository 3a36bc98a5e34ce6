// Ad-service stand-in: the ad positions the screens name.
package com.mivorio.dev453956.app913139;

public final class AdSettings {
    public enum AdPosition {
        DEFAULT,
        CONTENT
    }
}
