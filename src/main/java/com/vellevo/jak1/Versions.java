package com.vellevo.jak1;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Release discovery for in-app updates.
//
// The app reads its releases from GitHub's public API and decides what is newer by
// comparing numeric version codes derived from the release tags.

/// Release-version parsing has no Android dependencies.
final class Versions {

    /// What an update check needs to know about one release.
    static final class Release {
        final String version;
        final String notes;
        final String apkUrl;
        final String apkName;
        final long size;
        final boolean prerelease;
        final String page;

        Release(String version, String notes, String apkUrl, String apkName, long size,
                boolean prerelease, String page) {
            this.version = version;
            this.notes = notes;
            this.apkUrl = apkUrl;
            this.apkName = apkName;
            this.size = size;
            this.prerelease = prerelease;
            this.page = page;
        }
    }

    private Versions() {}

    /// Turns "[v]MAJOR.MINOR.PATCH[-alpha|-beta|-rc[.N]]" into a comparable number, or -1
    /// when the text is not such a version. A version without a suffix ranks above its
    /// prereleases.
    static long code(String version) {
        if (version == null) return -1;
        var source = version.trim();
        // Only the leading letter is dropped. newest strips just a lowercase v from the version it
        // shows.
        if (source.startsWith("v") || source.startsWith("V")) source = source.substring(1);
        String tag = "";
        int dash = source.indexOf('-');
        if (dash >= 0) {
            tag = source.substring(dash + 1).toLowerCase(Locale.ROOT);
            source = source.substring(0, dash);
        }
        String[] parts = source.split("\\.");
        if (parts.length != 3) return -1;
        long result = 0;
        try {
            for (String part : parts) {
                int component = Integer.parseInt(part);
                if (component < 0 || component > 99) return -1;
                // Two decimal digits per part, so 1.2.3 builds 10203.
                result = result * 100 + component;
            }
        } catch (NumberFormatException ignored) {
            return -1;
        }
        // Suffix ranks are alpha 20-39, beta 40-59, rc 60-79 and final 99. So 1.2.3-beta.4 is
        // 1020344 and 1.2.3 is 1020399.
        int suffix = 99;
        if (!tag.isEmpty()) {
            String phase = tag;
            // A phase without a number counts as .0, so "rc" alone is 60.
            String number = "0";
            int separator = tag.indexOf('.');
            if (separator >= 0) {
                phase = tag.substring(0, separator);
                number = tag.substring(separator + 1);
            }
            int channel = -1;
            if ("alpha".equals(phase)) channel = 20;
            else if ("beta".equals(phase)) channel = 40;
            else if ("rc".equals(phase)) channel = 60;
            try {
                int build = Integer.parseInt(number);
                // A build above 19 would spill into the next phase, so it is rejected.
                if (channel < 0 || build < 0 || build > 19) return -1;
                suffix = channel + build;
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return result * 100 + suffix;
    }

    /// Given a `/releases` response, return the newest non-draft release with an APK
    /// asset whose version code beats `current` - or null. Prereleases are excluded
    /// unless `includePrerelease`.
    static Release newest(JSONArray releases, String current, boolean includePrerelease) throws Exception {
        long currentCode = code(current);
        Release best = null;
        // Starting at the current code means only strictly newer releases pass, whatever order the
        // list is in.
        long bestCode = currentCode;
        for (int i = 0; i < releases.length(); i++) {
            var release = releases.getJSONObject(i);
            if (release.optBoolean("draft", false)) continue;
            boolean prerelease = release.optBoolean("prerelease", false);
            if (prerelease && !includePrerelease) continue;
            String tag = release.optString("tag_name");
            long candidateCode = code(tag);
            if (candidateCode <= bestCode) continue;
            var assets = release.optJSONArray("assets");
            JSONObject apk = null;
            for (int a = 0; assets != null && a < assets.length(); a++) {
                var asset = assets.getJSONObject(a);
                String name = asset.optString("name").toLowerCase(Locale.ROOT);
                // Development APKs are never offered.
                if (!name.endsWith(".apk") || name.contains("dev")) continue;
                // The first usable APK is taken, but a later one whose name contains "precursor"
                // replaces it.
                if (apk == null || name.contains("precursor")) apk = asset;
            }
            if (apk == null) continue;
            // This is the version shown and matched against skips, with a leading lowercase v
            // removed.
            best = new Release(tag.startsWith("v") ? tag.substring(1) : tag,
                    release.optString("body"), apk.optString("browser_download_url"),
                    apk.optString("name"), apk.optInt("size", -1), prerelease,
                    release.optString("html_url"));
            bestCode = candidateCode;
        }
        return best;
    }
}
