/*
 * Actions a video item can trigger; being sealed, a when over it can be exhaustive.
 */
package com.lanlavel.ui.components

sealed class VideoAction {
  data object Delete : VideoAction()
  data object ToggleFavorite : VideoAction()
  data object AddToTimeline : VideoAction()
  data object EditFrame : VideoAction()
  data object Export : VideoAction()
  data object Info : VideoAction()
  data object Play : VideoAction()
  data object Edit : VideoAction()
}
