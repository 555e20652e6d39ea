/*
 * Names the two rendering paths, CPU and GPU.
 */
package com.lanlavel.viewmodel

enum class RenderMode {
    CPU,
    GPU
}
