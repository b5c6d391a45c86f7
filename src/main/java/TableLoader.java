/*
 * Loads item tables from /d/i.hy into two static arrays indexed by group and item, and applies an
 * item's stat effects to a unit. Group 0 is a one-entry placeholder, and groups 1 to 7 come from
 * the stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TableLoader
{
  public static short[][][] stats = null;
  public static short[][][] itemNames = null;
  private static TableLoader instance;

  private TableLoader()
  {
  }

  public static TableLoader getInstance()
  {
    if (instance == null)
      instance = new TableLoader();
    return instance;
  }

  public static void applyBonus(int unit, byte[] ids)
  {
    // ids[0] is the group and ids[1] the item; group 0 means no item. Column 4 counts the effects,
    // each taking three shorts from column 5: the type at 5 + 3e and the amount at 7 + 3e. For
    // example, a count of 2 with types 1 and 10 adds the amounts to stat columns 1 and 5.
    if (ids[0] != 0)
    {
      for (int entry = 0; entry < stats[ids[0]][ids[1]][4]; entry++)
      {
        // Types 1 to 4 and 6 map to the same column; 5 goes to 7, 7 to 8, 8 to 9, 9 to 10 and 10
        // to 5. Other types are skipped. Amounts are added, so repeated calls accumulate.
        switch (stats[ids[0]][ids[1]][(entry * 3 + 5)])
        {
        case 1:
          PartyManager.unitStats[unit][1] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 2:
          PartyManager.unitStats[unit][2] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 3:
          PartyManager.unitStats[unit][3] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 4:
          PartyManager.unitStats[unit][4] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 5:
          PartyManager.unitStats[unit][7] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 6:
          PartyManager.unitStats[unit][6] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 7:
          PartyManager.unitStats[unit][8] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 8:
          PartyManager.unitStats[unit][9] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 9:
          PartyManager.unitStats[unit][10] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
          break;
        case 10:
          PartyManager.unitStats[unit][5] += stats[ids[0]][ids[1]][(entry * 3 + 7)];
        }
      }
    }
  }

  public final void load()
  {
    try
    {
      // On an IOException, the groups not yet read stay null.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d/i.hy"));
      stats = new short[8][][];
      itemNames = new short[8][][];
      int group;
      int item;
      itemNames[0] = new short[][] { { 0 } };
      stats[0] = new short[][] { { 0 } };
      for (group = 1; group < 8; group++)
      {
        // Each group holds a byte item count, then each item's short length followed by that many
        // shorts. After that come a byte column count and count × columns shorts of stats.
        itemNames[group] = new short[stream.readByte()][];
        for (item = 0; item < itemNames[group].length; item++)
        {
          itemNames[group][item] = new short[stream.readShort()];
          for (short index = 0; index < itemNames[group][item].length; index++)
          {
            itemNames[group][item][index] = stream.readShort();
          }
        }
        // stats[group][0] is read only when the group has items, so an empty group loads without
        // error.
        stats[group] = new short[itemNames[group].length][stream.readByte()];
        for (item = 0; item < itemNames[group].length; item++)
        {
          for (int column = 0; column < stats[group][0].length; column++)
          {
            stats[group][item][column] = stream.readShort();
          }
        }
      }
      stream.close();
    }
    catch (IOException e)
    {
    }
    System.gc();
  }
}
