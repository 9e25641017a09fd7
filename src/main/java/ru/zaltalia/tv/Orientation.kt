package ru.zaltalia.tv

/**
 * Four screen rotations. 0 is used for portrait exit, and 90 or 270 for fullscreen.
 */
enum class Orientation {
    ROTATION_0,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
