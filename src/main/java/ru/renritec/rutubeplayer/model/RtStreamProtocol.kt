/*
 * Names the HLS and DASH streaming protocols as enum constants.
 */
package ru.renritec.rutubeplayer.model

enum class RtStreamProtocol {
    HLS,
    DASH
}
