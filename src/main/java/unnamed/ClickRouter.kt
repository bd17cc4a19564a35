/*
 * Forwards a view click to one of PlayerControls' optional callbacks, chosen by the integer action
 * fixed at construction. Each branch invokes its callback only if it is set, so an unset callback
 * leaves the click with no effect. Any code outside 0 to 10, including negative ones, reaches
 * onSubtitleClick.
 */
package unnamed

import android.view.View

class ClickRouter(val target: PlayerControls, val action: Int) : View.OnClickListener {

  override fun onClick(view: View?) {
    val currentAction = action
    val controls = target
    when (currentAction) {
      0 -> {
        // Codes 0, 3 and 4 animate the press before their callback, and the !! throws if a null
        // view is passed.
        PlayerControls.animatePress(view!!)
        (controls.onPlayPauseClick)?.invoke()
        return
      }

      1 ->
      {
        (controls.onPlayPauseLongClick)?.invoke()
        return
      }
      2 ->
      {
        (controls.onBackClick)?.invoke()
        return
      }
      3 ->             {
        PlayerControls.animatePress(view!!)
        (controls.onNextClick)?.invoke()
        return
      }
      4 -> {
        PlayerControls.animatePress(view!!)
        (controls.onPreviousClick)?.invoke()
        return
      }
      5 ->         {
        (controls.onFullScreenClick)?.invoke()
        return
      }
      6 ->         {
        (controls.onRotationClick)?.invoke()
        return
      }
      7 ->        {
        (controls.onResizeClick)?.invoke()
        return
      }
      8 ->             {
        (controls.onScreenshotClick)?.invoke()
        return
      }
      9 ->          {
        (controls.onSpeedClick)?.invoke()
        return
      }
      10 ->           {
        (controls.onQualityClick)?.invoke()
        return
      }
      else ->            {
        (controls.onSubtitleClick)?.invoke()
        return
      }
    }
  }
}
