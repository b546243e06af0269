/*
 * Firmware manifest bundling a release with its files and modules. isValid checks the non-null
 * fields that getFirmwareFileForModule and callers rely on.
 */
package com.torsatia.android.findsterduo.data.remote.firmware;

import java.util.List;

public class FirmwareObject {
    public FirmwareRelease release;
    public List<FirmwareFile> files;
    public List<FirmwareModule> modules;

    public boolean isValid() {
        return this.release != null && release.version != null &&
                release.build_number != null && files != null &&
                modules != null;
    }

    public FirmwareFile getFirmwareFileForModule(FirmwareModule module) {
        if (module == null || module.file_key == null)
            return null;

        // Linear, case-sensitive match on key where the first match wins; files must be non-null,
        // so call isValid first.
        for (FirmwareFile file : files) {
            if (module.file_key.equals(file.key))
                return file;
        }

        return null;
    }
}
