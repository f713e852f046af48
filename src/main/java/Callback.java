/**
 * The guild tables, taken in by GameCanvas through "implements Callback".
 */
interface Callback {

    /**
     * String ids in block 8, one per mission giver (missionGiver 0 to 2): the giver's name is id
     * nameIds[giver] and the description is the id after it.
     */
    int[] nameIds = { 0, 2, 4 };

    /**
     * String ids in block 8 of each giver's eight mission names, in list order. The list shows
     * four rows and selectedMission runs from 0 to 7, so every giver has eight.
     */
    int[][] optionIds = {
        { 6, 7, 8, 9, 10, 11, 12, 13 },
        { 14, 15, 16, 17, 18, 19, 20, 21 },
        { 22, 23, 24, 25, 26, 27, 28, 29 }
    };

    /**
     * One row per giver, four entries per mission, the mission at selectedMission << 2:
     * entry 0 is the difficulty, 1 to 5 (the number of the five marks drawn filled);
     * entry 1 is read by no caller and is 0;
     * entry 2 is the reward, the score added to every assigned recruit on success (it is shown
     * as a number);
     * entry 3 is added to the difficulty's weight: a mission succeeds with a chance of
     * 100 * cost / (5 * entry 0 + entry 3) percent, where cost is the sum of the assigned
     * recruits' ranks plus one (2 to 6 each). The divisor is never 0.
     * The missions get harder and pay more down each list and from giver 0 to giver 2.
     */
    int[][] missionTable = {
        {
            1, 0, 20, 0,
            1, 0, 25, 2,
            1, 0, 30, 4,
            2, 0, 40, 0,
            2, 0, 45, 2,
            2, 0, 50, 4,
            3, 0, 60, 0,
            3, 0, 70, 4
        },
        {
            2, 0, 50, 2,
            2, 0, 60, 5,
            3, 0, 70, 0,
            3, 0, 80, 4,
            3, 0, 90, 8,
            4, 0, 100, 0,
            4, 0, 110, 5,
            4, 0, 120, 10
        },
        {
            3, 0, 100, 5,
            4, 0, 120, 0,
            4, 0, 140, 5,
            4, 0, 160, 10,
            5, 0, 180, 0,
            5, 0, 200, 5,
            5, 0, 250, 10,
            5, 0, 300, 15
        }
    };

    /**
     * The lowest score of each recruit rank, rank 1 to 5, ascending. Entry 0 is 0, so every
     * unlocked recruit has a rank even with a score of 0; entry 4 is the highest score a recruit
     * can hold (it fits the guild record, which stores score / 100 in a signed byte).
     */
    int[] rankThresholds = { 0, 100, 300, 600, 1000 };

    /**
     * The start bonus that unlockGuildSlot adds to a newly unlocked recruit's score, by its
     * bonusIndex (0 to 4). Every entry stays below rankThresholds[1], so a new recruit starts at
     * rank 1.
     */
    int[] scoreOffsets = { 0, 20, 40, 60, 80 };
}
