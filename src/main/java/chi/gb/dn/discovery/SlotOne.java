/*
 * Sets up the four-seat table as seen from seat 1. It splits the underscore-separated data into
 * entries, seats them in order 1 to 4, and leaves seat 1's view without an avatar. It then turns
 * seat 2's view 90 degrees and seat 4's 270 degrees around their top-left corners, and top-aligns
 * seat 3's.
 */
package chi.gb.dn.discovery;

import android.content.Context;

import ads.overlay.DurakUtils;

public class SlotOne extends GameLink {
    public SlotOne(Context context, int path, String data) {
        super(context, path, 1);
        try {


            // Fewer than three parts is reported but does not stop the seating. Seat 4 gets an
            // empty string when there is no fourth part; split drops trailing empty parts, so
            // "a_b_c_" counts as three.
            String seats[] = data.split("_");
            if (seats.length < 3)
                DurakUtils.reportError("GaO1_", "arr_" + seats.length);
            DurakUtils.seatPlayer(this, 1, seats[0]);
            DurakUtils.seatPlayer(this, 2, seats[1]);
            DurakUtils.seatPlayer(this, 3, seats[2]);
            DurakUtils.seatPlayer(this, 4, seats.length >= 4 ? seats[3] : "");
        if (DurakUtils.hand1.inPlay && slotView1 !=null)
            slotView1.setAvatar(null, 0);

            if (DurakUtils.hand2.inPlay && slotView2 !=null) {
                slotView2.setPivotX(0);
                slotView2.setPivotY(0);
                slotView2.setRotation(90);

                slotView2.setAvatar(DurakUtils.hand2.male ? DurakUtils.maleAvatar: DurakUtils.femaleAvatar
                        , 270);
            }


            if (DurakUtils.hand3.inPlay && slotView3 !=null) {
                slotView3.alignTop();
                slotView3.setAvatar(DurakUtils.hand3.male ? DurakUtils.maleAvatar: DurakUtils.femaleAvatar, 0);
            }


            // Seat 4's view is turned only when data really had a fourth entry.
            if (DurakUtils.hand4.inPlay && seats.length >= 4 && slotView4 !=null) {
                slotView4.setPivotX(0);
                slotView4.setPivotY(0);
                slotView4.setRotation(270);

                slotView4.setAvatar(DurakUtils.hand4.male ? DurakUtils.maleAvatar: DurakUtils.femaleAvatar
                        , 90);
            }


        } catch (Throwable e) {
            DurakUtils.logException("GaO1_",e);
        }
    }
}
