/**
 * Constants of the menus, taken in by GameCanvas through "implements Constants".
 */
interface Constants {

    /**
     * Guild screen, choosing a mission giver (missionGiver 0 to 2): one x, y pair per giver. The
     * right arrow (frame 14) is drawn at the pair and the left arrow (frame 15) 36 px to its left,
     * so the two arrows bracket the giver's 30x30 tap box ((95,20), (145,40), (200,10)): x is 3 px
     * right of the box and y is the box's vertical centre. The right arrow is left out for giver
     * 2 and the left one for giver 0.
     */
    int[] arrowPositions = {
        128, 35,
        178, 55,
        233, 25
    };
}
