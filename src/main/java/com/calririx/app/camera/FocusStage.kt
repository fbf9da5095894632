/*
 * Stages that AutoCaptureGate moves through and reports to its listener.
 */
package com.calririx.app.camera

enum class FocusStage {
    IDLE,
    FOCUSING,
    READY,
    CAPTURING,
    SAVED
}
