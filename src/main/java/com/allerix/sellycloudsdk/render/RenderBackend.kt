/*
 * Lists the two Android view kinds a renderer can be backed by.
 */
package com.allerix.sellycloudsdk.render

enum class RenderBackend {
    SURFACE_VIEW,
    TEXTURE_VIEW
}
