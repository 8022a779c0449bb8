package app.ble.gatt;

/**
 * A pool of reusable buffers for block offsets; nothing takes from it yet.
 */
class ScratchBuffer {
}
