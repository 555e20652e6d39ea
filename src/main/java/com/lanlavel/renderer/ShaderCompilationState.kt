/*
 * Shader compilation stages form a closed set of singleton states; only Error carries data, a
 * message.
 */
package com.lanlavel.renderer

/**
 * Shader compilation state.
 */
sealed class ShaderCompilationState {
    object Idle : ShaderCompilationState()
    object CheckingCache : ShaderCompilationState()
    object CompilingPlayback : ShaderCompilationState()
    object CompilingEdit : ShaderCompilationState()
    object Done : ShaderCompilationState()
    /**
     * Being a data class, two Error values with the same message compare equal.
     */
    data class Error(val message: String) : ShaderCompilationState()
}
