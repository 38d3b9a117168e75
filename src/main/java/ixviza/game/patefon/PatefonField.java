/*
 * Runs a hexagon-shooter board: a 9x9 grid of Hexagon cells placed in percent coordinates, a
 * five-slot queue of upcoming types, and the logic for shots, matches, drops and advancing the
 * field. The constructor builds the cells and wires each cell's six Neighbor links once.
 * findAllFreeNeighbors then collects the slots a shot may land in. action picks the first slot the
 * aim Line crosses, and newHex fills it from getNextHex and animates the flight. When that
 * animation ends, a same-type group of three or more is removed and unattached cells fall;
 * otherwise the action counter drops, and decreaseField eventually pushes cells two rows down.
 * isMoveAnim blocks new shots until this chain of animations finishes.
 */
package ixviza.game.patefon;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

import ru.ixviza.R;

import ixviza.activity.patefon.PatefonGameAct;
import ixviza.utils.AppHelper;
import ixviza.utils.Resizer;

public class PatefonField {
	////////// Константы ///////////////
	public static final int COUNT_CELL_X = 9;
	public static final int COUNT_CELL_Y = 9;
	public static final int NEW_GAME_CELLS_X = 3;
	
	/**
	 * Used in createField as the vertical step between rows, and as the row height for the drop
	 * and field-advance animation distances.
	 */
	public static final float SHIFT_X = Resizer.getScaledXInProc(44, 24, 24); // смещение на y
	/**
	 * Used in createField as the horizontal indent given to odd rows.
	 */
	public static final float SHIFT_Y = Resizer.getScaledYInProc(26, 13, 13); // смещение на x
	
	/**
	 * Origin of cell (0,0), in the same percent units as Hexagon positions.
	 */
	public static final float GAME_FIELD_X = Resizer.getScaledYInProc(43, 25, 25); // стартовая точка по х
	public static final float GAME_FIELD_Y = Resizer.getScaledXInProc(7, 9, 9); // стартовая точка по у
	
	////////////// Поля ///////////////
	private Hexagon[][] hexagons;
	/**
	 * Landing slots for the next shot, rebuilt by findAllFreeNeighbors; action tests them in list
	 * order and the first hit wins, so the order matters.
	 */
	private ArrayList<Neighbor> freeHexs;
	
	/////////// Анимация ////////////////
	private boolean isMoveAnim = false; // флаг: идёт анимация движения, ввод игнорируется
	public static final int ANIM_MOVE_TIME = 500;
	
	//////////// остальное ////////
	private PatefonGameAct cont;
	
	/**
	 * The most recent aim line; createMoveAnimation reads its start and bounce points after action
	 * stores it.
	 */
	private Line line;
	
	private int score;
	
	/**
	 * Shots left before the field advances; only shots that make no group of three count down.
	 */
	private int actionCount;
	public static final int ACTION_MAX_COUNT = 10;
	
	
	//////////// Конструктор /////////
	public PatefonField(PatefonGameAct cont){
		this.cont = cont;
		setHexagons(new Hexagon[COUNT_CELL_X][COUNT_CELL_Y]);
		
		setScore(0);
		setActionCount(ACTION_MAX_COUNT);
		
		line = new Line(50, 64, 0, 0);
		
		createAnimation(cont);
		// createField must run before findNeighbors, which looks every cell up by index and would
		// get null for cells not yet built.
		createField();
		findNeighbors();
		createNextHexs();
	}
	
	//////////////////  Оставшиеся гексагоны ///////////
	public ArrayList<Hexagon> nextHexs;
	
	/**
	 * Slot 0 is the launch position and starts empty; slots 1 to 4 get random types at x 24.7,
	 * 15.7, 6.7 and -2.3, stepping 9 percent left each time.
	 */
	private void createNextHexs(){
		nextHexs = new ArrayList<Hexagon>();
				
		Hexagon hex = new Hexagon(cont, 32.3f, 67.1f);
		hex.setHexagonType(HexagonType.NONE);
		nextHexs.add(hex);
		
		float posX = 24.7f;
		for (int i = 1; i < 5; i++){
			hex = new Hexagon(cont, posX, 65.3f);
			hex.setHexagonType(HexagonType.getRandomHex());
			nextHexs.add(hex);
			
			posX -= 9.0f;
		}
	}
	
	/**
	 * Returns the type in slot 1 and shifts every type one slot toward slot 0 before refilling
	 * slot 4. Slots 1 to 4 then slide in from 9 percent to the left, the queue spacing, so each
	 * type appears to move out of its old slot. Slot 0 shrinks away.
	 */
	public int getNextHex(){
		int hexagonType = nextHexs.get(1).getHexagonType();
		
		for (int i = 0; i < 4; i++){
			nextHexs.get(i).setHexagonType(nextHexs.get(i + 1).getHexagonType());
		}
		nextHexs.get(4).setHexagonType(HexagonType.getRandomHex());
		
		//Analog PP
		Animation anim = new TranslateAnimation(-Resizer.getYFromProcent(9.0f), 0, 0, 0);
		anim.setDuration(ANIM_MOVE_TIME);
		
		AnimationSet set = new AnimationSet(true);
		Animation moveAnim = new TranslateAnimation(-Resizer.getYFromProcent(6.6f), 0, -Resizer.getXFromProcent(1.8f), 0);
		set.addAnimation(moveAnim);
		Animation scaleOutAnim = AnimationUtils.loadAnimation(cont, R.anim.scale_out);
		set.addAnimation(scaleOutAnim);
		set.setDuration(ANIM_MOVE_TIME);
		
		nextHexs.get(0).startAnimation(set);
		
		for (int i = 1; i < 5; i++){
			nextHexs.get(i).startAnimation(anim);
		}
	
		set.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Emptied only after the scale-out, so the fired type stays visible in the launch
				// slot until then.
				nextHexs.get(0).setHexagonType(HexagonType.NONE);
			}
		});
		
		cont.animPP();
		
		return hexagonType;
	}
	
	//////////////// Создание поля и анимация /////////////
	AnimationSet animDropAloneHex;
	
	private void createAnimation(PatefonGameAct cont){
		//   Анимация падение одиноких гексагонов
		animDropAloneHex = new AnimationSet(true);
		
		// Falls three row heights while the scale_out resource plays; this one set is shared by
		// every detached cell.
		Animation animDrop = new TranslateAnimation(
				0, 0,
				0, Resizer.getYFromProcent(SHIFT_X * 3));
		
		animDropAloneHex.addAnimation(animDrop);
		
		Animation scaleOutAnim = AnimationUtils.loadAnimation(cont, R.anim.scale_out);
		
		animDropAloneHex.addAnimation(scaleOutAnim);
		animDropAloneHex.setDuration(700);
	}
	
	private void createField(){
		float cur_pos_y =  GAME_FIELD_Y;
		float cur_pos_x;
		
		// Row i gets y = GAME_FIELD_Y + i * SHIFT_X, and odd rows start SHIFT_Y further right;
		// within a row each column adds Hexagon.WIDTH, with odd columns nudged 1/6 unit left.
		for (int i = 0; i < COUNT_CELL_X; i++){
			cur_pos_x = GAME_FIELD_X;
			
			if (i % 2 != 0){
				cur_pos_x += SHIFT_Y;
			}
			
			for (int j = 0; j < COUNT_CELL_Y; j++){
				float h = 0;
				if (j % 2 != 0){
					h = 1.0f / 6;
				}
				
				Hexagon hexagon = new Hexagon(cont, cur_pos_x - h, cur_pos_y);
				// posFieldX holds the row index and posFieldY the column index.
				hexagon.setPosFieldX(i);
				hexagon.setPosFieldY(j);
				getHexagons()[i][j] = hexagon;
				
				cur_pos_x += Hexagon.WIDTH;
			}			
			cur_pos_y += SHIFT_X;
		}
	}
	
	/**
	 * Fills only the first three rows with random types; free slots are not rebuilt here.
	 */
	public void newGame(){
		for (int i = 0; i < NEW_GAME_CELLS_X; i++){			
			for (int j = 0; j < COUNT_CELL_Y; j++){
				Hexagon hex = hexagons[i][j];
				hex.setHexagonType(HexagonType.getRandomHex());
			}
		}
	}
	
	/**
	 * Walks rows from the bottom up, so slots beside lower cells come first in the list and action
	 * prefers them. Each empty row 0 cell then adds its top neighbors, whose null cells newHex
	 * maps back to that row 0 cell, so a shot can attach to the ceiling.
	 */
	public ArrayList<Neighbor> findAllFreeNeighbors(){
		setFreeHexs(new ArrayList<Neighbor>());
		
		for (int i = COUNT_CELL_X - 1; i >= 0; i--){
			for (int j = 0; j < COUNT_CELL_Y; j++){
				Hexagon hex = hexagons[i][j];
				if (!hex.isNone())
					getFreeHexs().addAll(hex.getFreeNeighbors());				
			}			
		}
		
		for (int j = 0; j < COUNT_CELL_Y; j++){
			Hexagon hex = hexagons[0][j];
			if (hex.isNone()){
				getFreeHexs().addAll(hex.getTopNeighbors());
			}				
		}
		
		return getFreeHexs();
	}
	
	/**
	 * Appends six links per cell in the order bottom-left, bottom-right, left, right, top-left,
	 * top-right; a link pointing outside the grid holds null. A second call would append a second
	 * set to every list.
	 */
	private void findNeighbors(){
		for (int i = 0; i < COUNT_CELL_X; i++){
			for (int j = 0; j < COUNT_CELL_Y; j++){
				Hexagon hex = hexagons[i][j];
				ArrayList<Neighbor> neighbors = hex.getNeighbors();
				
				// нужно проверять четность.
				int h = 0;
				// Odd rows use column offsets shifted by one for the diagonal neighbors.
				if (hex.isNechet()) h = 1;
				
				// снизу слева, снизу справа
				neighbors.add(new Neighbor(hex, getHex(i + 1, j - 1 + h),
						Neighbor.BOTTOM_LEFT));
				// Example: for row 4, column 3 with h = 0 the lower diagonals are (5,2) and (5,3);
				// with h = 1 they are (5,3) and (5,4).
				neighbors.add(new Neighbor(hex, getHex(i + 1, j + h),
						Neighbor.BOTTOM_RIGHT));
				
				// слева, справа
				neighbors.add(new Neighbor(hex, getHex(i, j - 1),
						Neighbor.LEFT));
				neighbors.add(new Neighbor(hex, getHex(i, j + 1),
						Neighbor.RIGHT));

				// сверху слева, сверху справа
				neighbors.add(new Neighbor(hex, getHex(i - 1, j - 1 + h),
						Neighbor.TOP_LEFT));
				neighbors.add(new Neighbor(hex, getHex(i - 1, j + h),
						Neighbor.TOP_RIGHT));		
			}
		}
	}
	
	/**
	 * Returns null for any index outside 0..8; findNeighbors relies on this for edge cells.
	 */
	public Hexagon getHex(int i, int j){
		if (i < 0 || j < 0 || i >= COUNT_CELL_X || j >= COUNT_CELL_Y){
			return null;
		} else {
			return hexagons[i][j];
		}
	}
	
	/**
	 * Shots are dropped, not queued, while isMoveAnim is set. A line that crosses no slot on
	 * either segment changes nothing and spends no action.
	 */
	public void action(Line line){
		if (!isMoveAnim){
			this.setLine(line);
			
			getLine().extensionLine();
			
			// freeHexs must have been filled by findAllFreeNeighbors before this runs. Only the
			// first crossed neighbor is used. The second segment of a bounced line is used only
			// when the first segment crosses nothing.
			Neighbor bounced = null;
			for (Neighbor neighbor : freeHexs){
				if (neighbor.getLine()
						.isIntersection(getLine().x1, getLine().y1,
								getLine().x2, getLine().y2)){
					newHex(neighbor, false);
					return;
				} else if (bounced == null && getLine().isDoubleLine() &&
						neighbor.getLine()
							.isIntersection(getLine().x2, getLine().y2,
									getLine().x3, getLine().y3)){
					bounced = neighbor;
				}
			}
			if (bounced != null)
				newHex(bounced, true);
		}
	}
	
	private void newHex(Neighbor neighbor, boolean isDoubleLine){
		// A null cell below the bottom row means the shot leaves the field, which ends the game. A
		// null top slot is the ceiling above row 0, so the row 0 cell that owns the link is filled
		// instead.
		if (neighbor.getHex() == null && neighbor.isBottom()){
			endGame();
			return;
		} else {
			
			Hexagon hex;
			
			if (neighbor.getHex() == null && neighbor.isTop()){
				hex = neighbor.getParent();
			} else {
				hex = neighbor.getHex();
			}
			
			hex.setHexagonType(getNextHex());
			hex.bringToFront();
			
			Animation moveAnim = createMoveAnimation(hex, isDoubleLine);
			isMoveAnim = true; // no second shot before this one's animation starts
			
			hex.startAnimation(moveAnim);
			moveAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isMoveAnim = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Old drop marks are cleared first, since checkDropHexs never counts a cell
					// that is already marked.
					deleteAllIsDrop();
					int count = checkDropHexs(hex, 1);
					
					// Example: a group of four matching cells, the new one included, scores 4 * 30
					// = 120. On this path isMoveAnim stays set until deleteDropHexs finishes, and
					// no action is spent.
					if (count >= 3){						
						deleteDropHexs();
						addScore(count * 30);
						
					} else {
						decreaseActionCount();
						
						// A miss still rebuilds the slots, because the new cell filled one slot
						// and opened its own neighbors.
						findAllFreeNeighbors();
						
						isMoveAnim = false;
					}
				}
			});
		}
	}
	
	public void refreshField(){
		for (int i = 0; i < COUNT_CELL_X; i++){			
			for (int j = 0; j < COUNT_CELL_Y; j++){
				hexagons[i][j].setAlpha(255);
			}
		}
	}
	
	
	////////////////  Логика анимаций  /////////////
	public void deleteAloneHexs(){
		// Finds cells no longer connected to row 0. Every cell is marked alone, a flood fill from
		// each filled row 0 cell clears the mark along connected cells, and the filled cells still
		// marked fall and are then emptied.
		for (int i = 0; i < COUNT_CELL_X; i++){
			for (int j = 0; j < COUNT_CELL_Y; j++){
				hexagons[i][j].setAlone(true);
			}
		}
		
		for (int j = 0; j < COUNT_CELL_Y; j++){
			Hexagon hex = hexagons[0][j];
			if (!hex.isNone()){
				if (hex.isAlone())
					checkAloneHexs(hex);
			}
		}
		
		final ArrayList<Hexagon> aloneHexs = new ArrayList<Hexagon>();
		
		// The shared animation's listener is replaced on each call. If no cell is detached the
		// animation never starts and this listener never runs, so deleteDropHexs also rebuilds the
		// free slots itself.
		animDropAloneHex.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				for (Hexagon hexagon : aloneHexs)
					hexagon.setHexagonType(HexagonType.NONE);
				findAllFreeNeighbors();
			}
		});
		
		for (int i = 0; i < COUNT_CELL_X; i++){			
			for (int j = 0; j < COUNT_CELL_Y; j++){
				Hexagon hex = hexagons[i][j];
				if (hex.isAlone() && !hex.isNone()){
					aloneHexs.add(hex);
					hex.startAnimation(animDropAloneHex);
				}
			}
		}
	}
			
	/**
	 * The isNone test is on the current cell, so an empty neighbor is reached and unmarked, but
	 * the walk does not continue from it. Each cell is unmarked before its neighbors are visited,
	 * so recursion stops within the 81 cells.
	 */
	public void checkAloneHexs(Hexagon hex){
		hex.setAlone(false);
					
		ArrayList<Neighbor> neighbors = hex.getNeighbors();
		
		for (Neighbor neighbor : neighbors){
			if ((neighbor.getHex() != null) && neighbor.getHex().isAlone() && !hex.isNone()){
				checkAloneHexs(neighbor.getHex());
			}
		}
	}
	
	private Animation createMoveAnimation(Hexagon hex, boolean isDoubleLine){
		// dX and dY are the offset from the cell's centre to the line start, converted from
		// percent to pixels; translating from that offset to zero shows the cell flying from the
		// aim point into place.
		float dX = Resizer.getYFromProcent(
				getLine().startX - hex.getPosX() - Hexagon.WIDTH/2);
		float dY = Resizer.getXFromProcent(
				getLine().startY - hex.getPosY() - Hexagon.HEIGHT/2);
		
		Animation moveAnim;
		
		if (isDoubleLine){			
			double half_line1 = Math.hypot(getLine().x1 - getLine().x2, getLine().y1 - getLine().y2);
			double half_line2 = Math.hypot(hex.getPosX() - getLine().x2, hex.getPosY() - getLine().y2);
			
			// The 500 ms is split in proportion to the two path lengths: for segments of 30 and 20
			// units, time1 = 300 and time2 = 200.
			long time1 = Math.round(ANIM_MOVE_TIME * half_line1 / (half_line1 + half_line2));
			long time2 = Math.round(ANIM_MOVE_TIME * half_line2 / (half_line1 + half_line2));
			
			float dX2 = Resizer.getYFromProcent(
					getLine().x2 - hex.getPosX() - Hexagon.WIDTH/2);
			float dY2 = Resizer.getXFromProcent(
					getLine().y2 - hex.getPosY() - Hexagon.HEIGHT/2);
			
						
			moveAnim = new AnimationSet(true);
			
			// The offsets are chosen so that the two translations add up to dX, dY (the line
			// start) at first; when this one reaches zero, the second still holds dX2, dY2 (the
			// bounce point).
			Animation moveAnim1 = new TranslateAnimation(
					dX - dX2, 0,
					dY - dY2, 0);
			moveAnim1.setZAdjustment(TranslateAnimation.ZORDER_TOP);
			moveAnim1.setDuration(time1);
			
			
			Animation moveAnim2 = new TranslateAnimation(
					dX2, 0,
					dY2, 0);
			
			moveAnim2.setZAdjustment(TranslateAnimation.ZORDER_TOP);
			// Delayed by time1 so the second leg begins where the first ends.
			moveAnim2.setStartOffset(time1);
			moveAnim2.setDuration(time2);
			
			((AnimationSet)moveAnim).addAnimation(moveAnim1);
			((AnimationSet)moveAnim).addAnimation(moveAnim2);
		}else {
			moveAnim = new TranslateAnimation(
					dX, 0,
					dY, 0);
			moveAnim.setZAdjustment(TranslateAnimation.ZORDER_TOP);
			moveAnim.setDuration(ANIM_MOVE_TIME);
		}
		
		return moveAnim;
	}
	
	//////////////////  Логика окончания игры //////////////////
	private void endGame() {
		cont.endGame(getScore());
	}
	
	///////////////////// Анимация удаления группы шариков ///////////////
	
	public void deleteDropHexs(){
		// Removes every cell marked by checkDropHexs with one shared scale-out. At its end the
		// cells are emptied, detached cells fall, free slots are rebuilt and shots are re-enabled.
		// newHex calls this only when at least three cells are marked, so the animation always has
		// targets.
		AppHelper.getInstance().playDropLine();
		
		Animation anim = 
				AnimationUtils.loadAnimation(cont, R.anim.scale_out);
		anim.setDuration(700);
		final ArrayList<Hexagon> dropHexs = new ArrayList<Hexagon>();
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				for (Hexagon hex: dropHexs)
					hex.setHexagonType(HexagonType.NONE);
				deleteAloneHexs();
				findAllFreeNeighbors();
				isMoveAnim = false;			
			}
		});
				
		for (int i = 0; i < COUNT_CELL_X; i++){			
			for (int j = 0; j < COUNT_CELL_Y; j++) {
				Hexagon hex = hexagons[i][j];
				if (hex.isDrop()){
					hex.startAnimation(anim);
					dropHexs.add(hex);
				}
			}
		}
	}
	
	/**
	 * Marks the connected same-type group containing hex and returns its size, carrying count as a
	 * running total. Example: new cell A matches B, and B matches C; checkDropHexs(A, 1) calls B
	 * with 2, which calls C with 3, and 3 comes back.
	 */
	public int checkDropHexs(Hexagon hex, int count){
		hex.setDrop(true);
		
		ArrayList<Neighbor> neighbors = hex.getNeighbors();
		
		for (Neighbor neighbor: neighbors){
			if (neighbor.getHex() != null
					&& !neighbor.getHex().isDrop()
					&& neighbor.getHex().checkTypeHex(hex)){
				count = checkDropHexs(neighbor.getHex(), count + 1);
			}
		}
		
		return count;
	}
	
	public void deleteAllIsDrop(){
		for (int i = 0; i < COUNT_CELL_X; i++){			
			for (int j = 0; j < COUNT_CELL_Y; j++) {				
				hexagons[i][j].setDrop(false);
			}
		}
	}
	
	/**
	 * Pushes every filled cell down two rows and refills rows 0 and 1 with random types. Rows 8
	 * and 7 are scanned first, so a filled cell there ends the game before anything moves; each
	 * target row i + 2 has already been moved on or emptied before row i writes to it.
	 */
	public void decreaseField(){	
		Animation decreaseAnim = new TranslateAnimation(0, 0, 
				-Resizer.getYFromProcent(SHIFT_X * 2), 0);
		decreaseAnim.setDuration(500);
		
		Animation scaleIn = AnimationUtils.loadAnimation(cont, R.anim.ball_new);		
		
		
		for (int i = COUNT_CELL_X - 1; i >= 0; i--){
			for (int j = 0; j < COUNT_CELL_Y; j++){
				Hexagon hex = hexagons[i][j];
				if (!hex.isNone()){
					if (i + 2 >= COUNT_CELL_X){
						endGame();
						return;
					} else {
						hexagons[i + 2][j].setHexagonType(hex.getHexagonType());
						hexagons[i + 2][j].startAnimation(decreaseAnim);
						
						// Rows 0 and 1 are not cleared because the block below overwrites them.
						if (i >= 2) hex.setHexagonType(HexagonType.NONE);
					}					
				}
				
				// Создаем гексагоны
				if (i < 2){
					hex.setHexagonType(HexagonType.getRandomHex());
					hex.startAnimation(scaleIn);
				}				
			}
		}
	}
	
	/////////////////// Геттеры и Сеттеры /////////////////
	public void setHexagons(Hexagon[][] hexagons) {
		this.hexagons = hexagons;
	}

	public Hexagon[][] getHexagons() {
		return hexagons;
	}

	public void setFreeHexs(ArrayList<Neighbor> freeHexs) {
		this.freeHexs = freeHexs;
	}

	public ArrayList<Neighbor> getFreeHexs() {
		return freeHexs;
	}
	
	public void setLine(Line line) {
		this.line = line;
	}

	public Line getLine() {
		return line;
	}
	
	public void addScore(int score){
		this.score += score;
		cont.setScore("" + this.score);
	}
	
	public void setScore(int score) {
		this.score = score;
		cont.setScore("" + score);
	}
	
	public int getScore() {
		return score;
	}
	
	public void decreaseActionCount(){
		actionCount--;
		cont.setActionCount("" + actionCount);
		
		// Example: from 10, the eleventh miss takes the count to -1, which advances the field and
		// resets the count to 10; the -1 is shown only until setActionCount replaces it.
		if (actionCount < 0){
			decreaseField();
			setActionCount(ACTION_MAX_COUNT);
		}
	}

	public void setActionCount(int actionCount) {
		this.actionCount = actionCount;
		
		cont.setActionCount("" + actionCount);
	}

	public int getActionCount() {
		return actionCount;
	}
}
