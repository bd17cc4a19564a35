package unnamed

import android.view.View

class ClickRouter(val target: PlayerControls, val action: Int) : View.OnClickListener {

  override fun onClick(view: View?) {
    val currentAction = action
    val controls = target
    // Each action code maps to one callback; an unset callback makes the click a no-op.
    when (currentAction) {
      0 -> {
        // Only play, skip next and skip previous animate the press; view must be non-null for them
        // or this throws.
        PlayerControls.animatePress(view!!)
        (controls.onPlay)?.invoke()
        return
      }

      1 ->
      {
        (controls.onPause)?.invoke()
        return
      }
      2 ->
      {
        (controls.onStop)?.invoke()
        return
      }
      3 ->             {
        PlayerControls.animatePress(view!!)
        (controls.onSkipNext)?.invoke()
        return
      }
      4 -> {
        PlayerControls.animatePress(view!!)
        (controls.onSkipPrevious)?.invoke()
        return
      }
      5 ->         {
        (controls.onSeekForward)?.invoke()
        return
      }
      6 ->         {
        (controls.onSeekBack)?.invoke()
        return
      }
      7 ->        {
        (controls.onReplay)?.invoke()
        return
      }
      8 ->             {
        (controls.onMute)?.invoke()
        return
      }
      9 ->          {
        (controls.onSpeed)?.invoke()
        return
      }
      10 ->           {
        (controls.onSettings)?.invoke()
        return
      }
      else ->            {
        (controls.onCaptions)?.invoke()
        return
      }
    }
  }
}
