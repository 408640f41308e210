package com.apptimize;

import android.os.Build;

import java.util.Arrays;

// The device's instruction sets, from Build: 64-bit ones are the primary payload's, 32-bit ones the secondary's.
final class AbiSupport {
    static boolean hasPrimaryAbi() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    static boolean hasPrimaryAbiVariant() {
        return hasPrimaryAbi() && IdentityManager.cpuAbiHasSuffix();
    }

    static boolean hasSecondaryAbi() {
        return Build.SUPPORTED_32_BIT_ABIS.length > 0;
    }

    static boolean hasSecondaryAbiVariant() {
        return hasSecondaryAbi() && !hasPrimaryAbi() && IdentityManager.cpuAbiHasSuffix();
    }

    static String describe() {
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }
}
