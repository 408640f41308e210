package com.apptimize;

/**
 * One slot of a {@link TimingRecord}.
 */
final class Slot {
}
