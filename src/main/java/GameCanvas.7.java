/*
 * Holds the game screen's state and the per-frame geometry used to test the player against
 * monsters and to place the player back on a platform. Player and monster boxes are built the same
 * way: a frame table row picks an image whose width and height give the box size, and byte offsets
 * shift it from the position, mirrored when the facing flag is nonzero. actionPhase, set by
 * setAnimation or resetPlayer2, chooses the player's row in frameData, which both tests read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private GGame mg;
	private Thread thread;
	private int	 	score;

	private int 	timer;

	private int 	cameraY;
	private GameState 	player = new GameState();
	private Bullet[] 	monsters = new Bullet[76];

	private int[][] 	platforms;

	private int[][] 	collisionMap2;

	private Image[]   	iconImages = new Image[40];
	private Image[][]	animationFrames = new Image[23][];


	private byte screenId;
	private int  coinCount;
	private byte mode=0;
	private int  actionPhase=0, actionDuration=0, menuCursor=0;

	private boolean canContinue = true;

	/**
	 * Three limits per monster type, picked by rangeIndex; a value of -1 turns that check off.
	 */
	private static int[] gapLimits;

	/**
	 * Five bytes per frame: byte 0 indexes iconImages, bytes 1 and 2 are x and y offsets, so a
	 * 20-byte row holds 4 frames.
	 */
	private byte[][] frameData;
	/**
	 * Rows are indexed by (hits<<3)+active, giving each monster type eight rows; byte 0 indexes
	 * animationFrames[hits].
	 */
	private byte[][] frameData2;

	private boolean collidesWithEntity(byte monsterIndex)
    {
		try
{
// Slots whose active is -1 or 2 never collide.
if (monsters[monsterIndex].active!=-1 && monsters[monsterIndex].active!=2)
{
	byte monsterType=monsters[monsterIndex].hits;
	int  m_dataIndex=(monsters[monsterIndex].hits<<3)+monsters[monsterIndex].active;
	int  m_copy=monsters[monsterIndex].team*5;

	// A frame index past the row's end falls back to the last frame.
	if (monsters[monsterIndex].team>=frameData2[m_dataIndex].length/5) m_copy=(frameData2[m_dataIndex].length/5-1)*5;

	int  it=0;

	// clamp the player's frame to the last one of the current animation while measuring
	if (player.dirty>=frameData[actionPhase].length/5)
	{
		// With a 20-byte row (4 frames) and dirty 6, it is 3, so dirty is measured as 3.
		it=player.dirty-(frameData[actionPhase].length/5-1);
		player.dirty-=it;
    }

	int  pw=iconImages[frameData[actionPhase][player.dirty*5]].getWidth(),
		 ph=iconImages[frameData[actionPhase][player.dirty*5]].getHeight();

	int  mw=animationFrames[monsterType][frameData2[m_dataIndex][m_copy+0]].getWidth(),
		 mh=animationFrames[monsterType][frameData2[m_dataIndex][m_copy+0]].getHeight();

	int  px=(player.phase==0?player.score-frameData[actionPhase][1+player.dirty*5]:player.score-(pw-frameData[actionPhase][1+player.dirty*5])),
		 py=player.lives-ph-frameData[actionPhase][2+player.dirty*5];

	int  mx=(monsters[monsterIndex].type==0?monsters[monsterIndex].posX-frameData2[m_dataIndex][m_copy+1]:monsters[monsterIndex].posX-(mw-frameData2[m_dataIndex][m_copy+1])),
		 my=monsters[monsterIndex].posY-mh+frameData2[m_dataIndex][m_copy+2];
	// Puts back the amount removed, so the clamp only affects measuring.
	player.dirty+=it;

	// Comparisons are inclusive, so boxes that only touch at an edge count as a hit.
	if ((py<=my+mh && py+ph>=my) && (px<=mx+mw && px+pw>=mx))
		return true;
}
} catch (Exception ee) { }
// Any exception, such as a null slot or an index outside a table, yields false.
return false;
	}

	private boolean isBlockedSideways(byte monsterIndex, byte rangeIndex)
	{
// A type 0 monster only reacts to a player on its left, type 1 only to one on its right.
try { if (player.score>monsters[monsterIndex].posX	&& monsters[monsterIndex].type==0)  return false;
	if (player.score<monsters[monsterIndex].posX	&& monsters[monsterIndex].type==1)  return false;
	boolean mt=false;
	byte monsterType=monsters[monsterIndex].hits;
	if (gapLimits[monsterType*3+rangeIndex]==-1) return false;
	int  m_dataIndex=(monsters[monsterIndex].hits<<3)+monsters[monsterIndex].active;
	int  m_copy=monsters[monsterIndex].team*5;
	if (monsters[monsterIndex].team>=frameData2[m_dataIndex].length/5) m_copy=(frameData2[m_dataIndex].length/5-1)*5;
	int  it=0;
	if (player.dirty>=frameData[actionPhase].length/5)
	{
		it=player.dirty-(frameData[actionPhase].length/5-1);
		player.dirty-=it;
	}
	int  pw=iconImages[frameData[actionPhase][player.dirty*5]].getWidth();
	int  mw=animationFrames[monsterType][frameData2[m_dataIndex][m_copy+0]].getWidth();
	int  px=player.phase==0?player.score-frameData[actionPhase][1+player.dirty*5]:player.score-(pw-frameData[actionPhase][1+player.dirty*5]);
	int  mx=monsters[monsterIndex].type==0?monsters[monsterIndex].posX-frameData2[m_dataIndex][m_copy+1]:monsters[monsterIndex].posX-(mw-frameData2[m_dataIndex][m_copy+1]);
	// Only the horizontal gap is tested, and overlapping boxes give false; with mx 100, px 60, pw
	// 20 the gap is 20, true when the limit is 30.
	if (monsters[monsterIndex].type==0 && px+pw<mx)
	{
		 if (mx-(px+pw)<gapLimits[monsterType*3+rangeIndex]) mt=true;
	} else if (monsters[monsterIndex].type==1 && px>mx+mw)
	{
		 if (px-(mx+mw)<gapLimits[monsterType*3+rangeIndex]) mt=true;
	}
	player.dirty+=it;
	return mt;
} catch (Exception ee) { return false; }
	}

	private void setAnimation(int animationId)
    {
		// Ids 7, 9, 10 and any unlisted id leave actionPhase and actionDuration unchanged.
		switch (animationId)
        {
            case 0:
                actionPhase = 0;
                actionDuration = 2;
                // Only the idle case also resets coinCount.
                this.coinCount = -1;
                break;
            case 1:
                actionPhase = 16;
                actionDuration = 2;
                break;
            case 2:
                actionPhase = 2;
                actionDuration = 4;
                break;
            case 3:
                actionPhase = 3;
                actionDuration = 7;
                break;
            case 4:
                actionPhase = 4;
                actionDuration = 7;
                break;
            case 5:
                actionPhase = 6;
                actionDuration = 11;
                break;
            case 6:
                actionPhase = 13;
                actionDuration = 11;
                break;
            case 8:
                actionPhase = 1;
                actionDuration = 15;
                break;
            case 11:
                actionPhase = 8;
                actionDuration = 2;
                break;
            // Both ids use row 5 and differ only in duration.
            case 12:
                actionPhase = 5;
                actionDuration = 4;
                break;
            case 13:
                actionPhase = 5;
                actionDuration = 5;
                break;
            case 14:
                actionPhase = 7;
                actionDuration = 8;
                break;
            case 15:
                actionPhase = 10;
                actionDuration = 9;
                break;
            case 16:
                actionPhase = 11;
                actionDuration = 8;
                break;
            case 17:
                actionPhase = 9;
                actionDuration = 15;
                break;
            case 18:
                actionPhase = 12;
                actionDuration = 10;
                break;
        }
	}

	private void resetPlayer2()
	{
		// Sets the idle animation directly, so coinCount is not reset here as it would be by
		// setAnimation(0).
		player.saveBuffer[23]--;
		player.dirty=0;
		player.phase=0;
		player.paused=0;
		screenId = 8;
		actionPhase = 0;
		actionDuration = 2;
		player.bonus   =player.scrollY;
		player.combo   =player.shakeTime;
		menuCursor = 50;
		int s=10000,sr=0;
		// put the player on the platform below, or else on the nearest one to the left
		for (int ti=0; ti<platforms.length; ti++)
		{
			// Each platform row is x, y, width; the x range is inclusive at both ends.
			if (platforms[ti][0]+platforms[ti][2]>=player.score && platforms[ti][0]<=player.score)
			{
				player.lives = platforms[ti][1];
				// Modes 2, 5, 8 and 16 keep cameraY; otherwise a platform y of 200 gives cameraY
				// 49.
				if (mode==2 || mode==8 || mode==16) ;
				else if (mode==5) ;
				else cameraY=player.lives-136-15;
				canContinue = true;
				return;
			} else if (platforms[ti][0]+platforms[ti][2]<player.score)
			{
				int d=player.score-platforms[ti][0]-platforms[ti][2];
				// Keeps the platform whose right edge is closest to the left of the player; ties
				// keep the earlier row.
				if (s>d) { sr=ti; s=d; }
			}
		}
		// With rows [0,200,100] and [150,180,50] and score 130, row 0 wins, giving score 85 and
		// lives 200; if no platform lies to the left, sr stays 0, and canContinue and cameraY are
		// left unchanged.
		player.score = platforms[sr][0]+platforms[sr][2]-15;
		player.lives = platforms[sr][1];
	}


}
