/*
 * A small wrap-around strategy game runs on the Processing framework. The sketch keeps three game
 * states in a list: menu, play and game over. Each frame, draw() measures the milliseconds since
 * the last frame, calls Update and then Draw on the current state, and uses the code Update
 * returns to switch state. Mouse and key events go to the current state. Play owns a World (map
 * columns, human settlements, saucers, entangle areas and a star), a Player holding resources and
 * ability cooldowns, a camera, a GUI and short-lived effects. Anything that leaves the view is
 * moved by one world width, so the map loops horizontally.
 */
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.opengl.PJOGL;

public class RepairEarth extends PApplet {

	/**
	 * Holds the state objects: index 0 is Menu, 1 is Play and 2 is GameOver, matching the codes
	 * that Update returns. The list is untyped, so every access casts to GameState.
	 */
	ArrayList gameState;

	/**
	 * Milliseconds between the previous frame and this one, passed to every Update and Draw.
	 */
	long elapsedTime;
	/**
	 * Timestamp of the previous frame. setup overwrites it just before the first frame, so the
	 * first step is small rather than the time since the epoch.
	 */
	long start=1;
	/**
	 * Index into gameState of the state that receives updates, drawing and input.
	 */
	int currentState = 0;

	public void settings(){
		// Mode is an instance field initialised during construction, so it already holds the
		// OpenGL renderer name when Processing calls settings.
		size(800, 600, Mode);
	}

	public void setup(){
		frameRate(60);
		gameState = new ArrayList();
		gameState.add(new Menu());
		gameState.add(new Play());
		gameState.add(new GameOver());
		// Colour channels range from 0 to 100, which is why other code uses 100 as full intensity
		// and full alpha, as in color(100,100,100,100).
		colorMode(RGB, 100f);
		rectMode(CENTER);
		// The system cursor is hidden because Play draws its own crosshair image at the mouse's
		// world position.
		noCursor(); 
		noStroke();
		fill(50);
		// Resetting here keeps the first frame's elapsed time short, even though setup may take a
		// while loading images.
		start = System.currentTimeMillis();
	}

	public void draw(){
		elapsedTime = System.currentTimeMillis()-start;
		start = System.currentTimeMillis(); 
		// A zero step would stall time-scaled logic; Saucer, for example, multiplies its velocity
		// by elapsed. So the step is forced to at least 1 ms.
		if (elapsedTime == 0){elapsedTime = 1;}
		background(128,128,128);
		// Update runs before Draw and returns the next-state code. The current state is still
		// drawn this frame even when it asks for a switch, because the change is applied
		// afterwards.
		int nextState = ((GameState) gameState.get(currentState)).Update(elapsedTime);
		((GameState) gameState.get(currentState)).Draw(elapsedTime);
		CheckGameStateChange(nextState);

	}

	boolean left = false;
	boolean right = false;
	boolean center = false;

	public void mousePressed(){ 
		((GameState) gameState.get(currentState)).mousePressed();
	}

	public void mouseReleased(){ 
		((GameState) gameState.get(currentState)).mouseReleased();
	} 

	public void keyPressed(){
		((GameState) gameState.get(currentState)).keyPressed();
	}

	public void keyReleased(){
		((GameState) gameState.get(currentState)).keyReleased();
	}

	/**
	 * Code 1 selects Play and 2 selects GameOver. Code 0 throws away all three states and builds
	 * new ones, so the next Play starts with a fresh World and Player, then shows the menu. Any
	 * other value, such as -1, leaves the state unchanged.
	 */
	public void CheckGameStateChange(int nextState){
		if (nextState == 1){currentState = 1;}
		if (nextState == 2){ currentState = 2;}
		if (nextState == 0){
			// Removing from the end avoids shifting the remaining elements during the loop.
			for (int k = gameState.size()-1; k >= 0; k--){
				gameState.remove(k);
			}
			gameState.add(new Menu());
			gameState.add(new Play());
			gameState.add(new GameOver());
			currentState = 0;
			return;
		}
	}

	/**
	 * Owns the human settlements and the 15 land circles that decide where they may appear. Update
	 * adds at most one settlement per spawn interval, either by placing a new one on land chosen
	 * by weight or by growing beside an existing one. Draw wraps land circles, and the humans on
	 * them, around the camera.
	 */
	class AllHumans{
		/**
		 * Distance from the parent settlement at which a grown settlement is first placed.
		 */
		float growthDistance = 100;
		/**
		 * Percentage of spawn ticks that create a new settlement; the rest grow an existing one.
		 */
		int chanceSpawnType = 25; //out of 100
		int humanSpawnCounter = 0;
		/**
		 * Milliseconds between spawn ticks. Play.LevelUp lowers it by 60 per level, down to 140.
		 */
		int humanSpawnTime = 1700;
		ArrayList humanList;
		BoundingCircle[] landCircles;
		PImage landImg;
		/**
		 * Nature lost per tick for each human of type 1, 2 or 3 in Play.ProcessNature. Entangled
		 * types 4 to 6 cost nothing.
		 */
		int type1Dmg = 1;
		int type2Dmg = 3;
		int type3Dmg = 9;

		PImage greenHumanImg, redHumanImg, terrorHumanImg;
		PImage entgreenHumanImg, entredHumanImg, entterrorHumanImg;
		PImage infectedImg;
		/**
		 * Sum of all land circle diameters, the upper bound of the random number that picks a
		 * spawn circle.
		 */
		float landMaxWeight = 0;
		public AllHumans(){
			humanList = new ArrayList();
			greenHumanImg = loadImage("greenHuman.bmp");
			redHumanImg = loadImage("redHuman.bmp");
			terrorHumanImg = loadImage("terrorHuman.bmp");
			entgreenHumanImg = loadImage("EgreenHuman.bmp");
			entredHumanImg = loadImage("EredHuman.bmp"); 
			entterrorHumanImg = loadImage("EterrorHuman.bmp");
			infectedImg = loadImage("infected.png");

			landImg = loadImage("purpRad.png");
			// BoundingCircle divides the given size by 4, so the 900 passed for circle 0 gives a
			// radius of 225. Each id equals the circle's index in this array, which
			// CheckNewHumanOnLandCollision relies on.
			landCircles = new BoundingCircle[15];
			landCircles[0] = new BoundingCircle(new PVector(-100,600,0), 900, true, 0); 
			landCircles[1] = new BoundingCircle(new PVector(2500,-1800, 0), 1800, true, 1); 
			landCircles[2] = new BoundingCircle(new PVector(1900,-2050, 0), 1100, true, 2); 
			landCircles[3] = new BoundingCircle(new PVector(2950,-1150, 0), 1800, true, 3); 
			landCircles[4] = new BoundingCircle(new PVector(3750,150, 0), 1300, true, 4);
			landCircles[5] = new BoundingCircle(new PVector(3800,650, 0), 1000, true, 5); 
			landCircles[6] = new BoundingCircle(new PVector(5300,-500, 0),1450, true, 6); 
			landCircles[7] = new BoundingCircle(new PVector(5850,-150, 0), 1500, true, 7); 
			landCircles[8] = new BoundingCircle(new PVector(5775,400, 0), 1050, true, 8); 

			landCircles[9] = new BoundingCircle(new PVector(5375,-1290, 0), 570, true, 9); 
			landCircles[10] = new BoundingCircle(new PVector(5725,-1315, 0), 900, true, 10); 
			landCircles[11] = new BoundingCircle(new PVector(7300,-1500, 0), 3750, true, 11); 
			landCircles[12] = new BoundingCircle(new PVector(6185,-1600, 0), 1680, true, 12); 
			landCircles[13] = new BoundingCircle(new PVector(8360,-2060, 0), 1400, true, 13); 
			landCircles[14] = new BoundingCircle(new PVector(8900,-2100, 0), 920, true, 14); 

			AssignWeights(landCircles);
			AssignNeighbours(landCircles);
		}
		/**
		 * Lays the circles end to end on a number line, each taking an interval as wide as its
		 * diameter. For example, circle 0 (radius 225) gets [0,450) and circle 1 (radius 450) gets
		 * [450,1350). A uniform number below landMaxWeight therefore picks each circle with
		 * probability proportional to its diameter.
		 */
		public void AssignWeights(BoundingCircle[] circles){
			landMaxWeight = 0;
			for (int i = 0; i < circles.length; i++){
				landMaxWeight += circles[i].radius*2;
			}
			for (int i = 0; i < circles.length; i++){
				if (i == 0){
					circles[i].weightMin = 0f;
					circles[i].weightMax = circles[i].radius*2;
				}else{
					circles[i].weightMin = circles[i-1].weightMax;
					circles[i].weightMax = circles[i].weightMin+circles[i].radius*2;
				}
			}
		}
		/**
		 * Every circle lists every circle it overlaps, including itself, since its own distance is
		 * 0 and that is less than twice its radius. A grown settlement is later tested only
		 * against its parent circle's list.
		 */
		public void AssignNeighbours(BoundingCircle[] circles){
			for (int i = 0; i < circles.length; i++){
				for (int j = 0; j < circles.length; j++){
					if (circles[i].CircleCollision(circles[j].pos,circles[j].radius)){
						circles[i].neighbourList.add(circles[j]);
					}
				}
			}
		}
		public void Update(long elapsed, ArrayList entangles, Camera3D camera, float worldWidth){
			humanSpawnCounter += elapsed;
			// The counter restarts at 0 rather than subtracting, so time beyond the interval is
			// dropped.
			if (humanSpawnCounter > humanSpawnTime){
				humanSpawnCounter = 0;
				//spawning new settlement 
				if (random(100) < chanceSpawnType){
					float spawnWeight = random(landMaxWeight);
					for (int i =0; i < landCircles.length; i++){
						if (spawnWeight >= landCircles[i].weightMin && spawnWeight < landCircles[i].weightMax){
							// The angle feeds cos and sin, which take radians, so any value in
							// [0,359) gives some direction.
							float angle = random(359);
							// Because the interval is one diameter wide, spawnWeight minus
							// weightMin minus radius lies between -radius and +radius. That offset
							// along x, rotated about the centre, lands inside the circle. Example:
							// circle 0 at (-100,600) with radius 225 and weight 300 gives offset
							// 75, so the point is (-25,600) before rotation.
							PVector spawnPos = new PVector(landCircles[i].pos.x+(spawnWeight-landCircles[i].weightMin-landCircles[i].radius),landCircles[i].pos.y,0);
							spawnPos = RotateVector(landCircles[i].pos,angle,spawnPos);
							// A settlement that would overlap an entangle area is not placed, but
							// the tick is still used up by the return below.
							if (!HumanOnEntangle(spawnPos, 12, entangles,camera,worldWidth)){
								// (int)random(3) is 0, 1 or 2, so new settlements get type 1, 2 or
								// 3.
								humanList.add(new Human(spawnPos,i, (int)random(3)+1));
							}
							return;
						}
					}
				}else{ //growing settlements
					if (humanList.size() > 0){ 
						// The growth source is any existing human, chosen uniformly.
						int h = (int)random(humanList.size());
						float angle = random(359);
						PVector offset = new PVector();
						offset.set(((Human)humanList.get(h)).quadd.center);
						offset.x -= growthDistance;
						// Places the child growthDistance from the parent, in a random direction
						// around the parent's centre.
						PVector newPos = RotateVector(((Human)humanList.get(h)).quadd.center, angle, offset);
						// The child copies the parent's type, including an entangled type 4 to 6.
						// Its circle index stays -1 until resolved below.
						Human human = new Human(newPos,-1,((Human)humanList.get(h)).type); 
						// (int)random(4) is above 2 only when it is 3, so a type 1 child becomes
						// type 2 one time in four.
						if (human.type == 1 && (int)random(4) > 2){human.type = 2;}
						human.currentCircle = CheckNewHumanOnLandCollision(h,human.pos);
						// When no neighbouring land holds the new point, the child is pushed
						// toward the centre of the parent's circle by a random length of up to
						// that radius plus growthDistance, and is given the parent's circle.
						if (human.currentCircle == -1){ 
							PVector direction = PVector.sub(landCircles[((Human)humanList.get(h)).currentCircle].pos, human.quadd.center);
							direction.normalize();
							direction.mult((int)random(landCircles[((Human)humanList.get(h)).currentCircle].radius)+growthDistance);
							human.Move(direction);
							human.currentCircle = ((Human)humanList.get(h)).currentCircle; 
						}
						if (!HumanOnEntangle(human.quadd.center,human.radius,entangles,camera,worldWidth)){
							humanList.add(human);
						}
					}
				}
			}
		}
		/**
		 * Reports whether a circle at point overlaps any entangle area. Each area is tested where
		 * it lies and again one wrap width to the side of the camera where the point is, so an
		 * area and a point on different wrap copies still collide. A point exactly at the camera's
		 * x is tested only directly.
		 */
		public boolean HumanOnEntangle(PVector point, float radius, ArrayList entangles, Camera3D camera, float wrapWidth){
			if (entangles.size() > 0){
				for (int i = entangles.size()-1; i >= 0; i--){ 
					if(CircleCollisionNoOverlap(((BoundingCircle)entangles.get(i)).quadd.center, ((BoundingCircle)entangles.get(i)).radius,point,radius)){return true;}
					if (point.x > camera.pos.x){
						PVector shifted = new PVector(); shifted.set(((BoundingCircle)entangles.get(i)).quadd.center);
						shifted.x += wrapWidth;
						if (CircleCollisionNoOverlap(shifted,((BoundingCircle)entangles.get(i)).radius,point,radius)){return true;}
					}
					else if (point.x < camera.pos.x){
						PVector shifted = new PVector(); shifted.set(((BoundingCircle)entangles.get(i)).quadd.center);
						shifted.x -= wrapWidth;
						if (CircleCollisionNoOverlap(shifted,((BoundingCircle)entangles.get(i)).radius,point,radius)){return true;}
					}
				}
			}else{return false;} 
			return false;
		}
		/**
		 * Returns the id of the first circle in the parent's neighbour list that overlaps position
		 * within the parent's radius (12), or -1 if none does. The parent must have a circle index
		 * of 0 or more; Update assigns one to every human before adding it.
		 */
		public int CheckNewHumanOnLandCollision(int humanIndex, PVector position){ 
			for (int k=0; k < landCircles[((Human)humanList.get(humanIndex)).currentCircle].neighbourList.size(); k++ ){
				if(((BoundingCircle)landCircles[((Human)humanList.get(humanIndex)).currentCircle].neighbourList.get(k)).CircleCollision(position,((Human)humanList.get(humanIndex)).radius)){
					return ((BoundingCircle)landCircles[((Human)humanList.get(humanIndex)).currentCircle].neighbourList.get(k)).id;
				}
			}
			return -1;
		}
		/**
		 * Land circles out of view are wrapped first. Any shift is applied to every human on that
		 * circle, so settlements travel with their land copy. The circle's pos is then
		 * resynchronised with its quad, because collision tests read pos.
		 */
		public void Draw(float worldWidth, Camera3D camera){
			for (int i = 0; i < landCircles.length; i++){
				if (!ShouldDraw(landCircles[i].quadd.points[0].x, landCircles[i].quadd.points[2].x, camera)){
					float shift = SetQuadX(camera,landCircles[i].quadd,worldWidth);
					if (shift != 0){
						for (int k = 0; k < humanList.size(); k++){
							if(((Human)humanList.get(k)).currentCircle == i){
								((Human)humanList.get(k)).MoveX(shift);
							}
						}
					}
					landCircles[i].pos.set(landCircles[i].quadd.center);
				}
			} 
			if (humanList.size() > 0){
				for (int i = 0; i < humanList.size(); i++){
					// Types 1 to 3 use the normal images and types 4 to 6 the entangled versions
					// of the same three. Any other value falls back to the third image.
					switch (((Human)humanList.get(i)).type){
					case 1: ((Human)humanList.get(i)).Draw(greenHumanImg); break;
					case 2: ((Human)humanList.get(i)).Draw(redHumanImg); break;
					case 3: ((Human)humanList.get(i)).Draw(terrorHumanImg); break;
					case 4: ((Human)humanList.get(i)).Draw(entgreenHumanImg); break;
					case 5: ((Human)humanList.get(i)).Draw(entredHumanImg); break;
					case 6: ((Human)humanList.get(i)).Draw(entterrorHumanImg); break;
					default: ((Human)humanList.get(i)).Draw(terrorHumanImg); break;
					}
					// Infected humans get the infection image drawn over their own.
					if (((Human)humanList.get(i)).infected > -1){
						((Human)humanList.get(i)).Draw(infectedImg);
					} 
				}
			}else{return;}
		}

		/**
		 * Moves the quad one wrap width toward the camera when going the other way around is
		 * shorter, and returns the shift applied (0 if none). Example: width 5000, camera x 1000,
		 * quad x 4500: distance 3500 exceeds 1500, so the quad shifts by -5000 to x -500.
		 */
		public float SetQuadX(Camera3D camera, Quad2D quad, float wrapWidth){
			if (camera.pos.x < quad.center.x){
				if (Math.abs(quad.center.x - camera.pos.x) > wrapWidth - Math.abs (quad.center.x - camera.pos.x)){
					TranslateQuadX(quad,-wrapWidth);
					return -wrapWidth;
				}
			}else{
				if (Math.abs(camera.pos.x - quad.center.x) > wrapWidth - Math.abs (camera.pos.x - quad.center.x)){
					TranslateQuadX(quad,wrapWidth);
					return wrapWidth;
				}
			}
			return 0;
		}
		public void TranslateQuadX(Quad2D quad, float dx){
			quad.points[0].x += dx;
			quad.points[1].x += dx;
			quad.points[2].x += dx;
			quad.points[3].x += dx;
			quad.center.x += dx;
		}
		public void TranslatePointX(PVector point, float dx){
			point.x += dx;
		}
		/**
		 * The visible strip is camera x plus or minus cwidth, because Play's orthographic
		 * projection spans that far. Ranges touching either edge count as visible.
		 */
		public boolean ShouldDraw(float minX, float maxX, Camera3D camera){
			if (camera.pos.x-camera.cwidth > maxX){ return false;}
			else if (minX > camera.pos.x+camera.cwidth){return false;}
			return true;
		}
		/**
		 * Standard 2D rotation of point about origin by angle in radians; z is dropped to 0.
		 */
		public PVector RotateVector(PVector origin, float angle, PVector point){
			//should put pvector static functions up top 
			PVector rel = new PVector();
			rel.set(point);
			rel.sub(origin);
			PVector result = new PVector();
			result.x = rel.x * cos(angle) - rel.y * sin(angle);
			result.y = rel.x * sin(angle) + rel.y * cos(angle);
			result.add(origin);
			return result;
		} 
		/**
		 * Strict inequality, so circles that only touch do not count as colliding.
		 */
		public boolean CircleCollisionNoOverlap(PVector center, float radius, PVector other, float otherRadius){
			if (PVector.sub(center,other).mag() < radius+otherRadius){
				return true;
			}
			return false;
		}
	}
	/**
	 * Serves both as a land circle and as an entangle area. pos holds the given vector itself,
	 * while the quad copies it, so the two can drift apart; AllHumans.Draw copies the quad centre
	 * back for land circles.
	 */
	class BoundingCircle extends Entity{
		/**
		 * Milliseconds left for an entangle area, counted down in Play.ProcessEntangle. It stays 0
		 * for land.
		 */
		int lifeTime = 0;
		float radius;
		boolean isLand;
		Quad2D quadd;

		int id;
		/**
		 * Filled by AllHumans.AssignNeighbours with every overlapping circle, this one included.
		 */
		ArrayList neighbourList = new ArrayList();
		float weightMin, weightMax;
		public BoundingCircle(PVector pos, float size, boolean isLand, int id){
			this.id = id;
			this.pos = pos;
			// A quarter of the size. Play passes entRadius times 4 for entangles, so their radius
			// equals entRadius exactly.
			this.radius = size/4.0f;
			quadd = new Quad2D(pos,radius*2,radius*2);
		} 

		public void Draw(PImage image){ 
			quadd.Draw(image); 
		}
		/**
		 * Measures from pos, not from the quad centre.
		 */
		public boolean CircleCollision(PVector other, float otherRadius){
			if (PVector.sub(pos,other).mag() < otherRadius+radius){
				return true;
			}
			return false;
		}
	}

	/**
	 * Holds only a position and extents. cwidth and cheight take the window size at construction
	 * and are used as half-extents of the orthographic view in Play, so an 800 by 600 window shows
	 * 1600 by 1200 world units.
	 */
	class Camera3D extends Entity{
		float cwidth;
		float cheight;
		PVector up, look;

		Camera3D(){
			cwidth = width;
			cheight = height;
			look = new PVector(0,0,0);
			up = new PVector(0,1,0);
			pos = new PVector(	cwidth /	2.0f,
					cheight /	2.0f,0);
		}
		Camera3D(PVector position){
			cwidth = width;
			cheight = height;
			look = new PVector(0,0,0);
			up = new PVector(0,1,0);
			pos = new PVector(	position.x ,
					position.y	,0 );
		} 
		public void Update(){
		} 
		public void Draw(){
		}
	}

	/**
	 * A short-lived visual spawned by Play when an ability is cast. Type 1 is a 110-unit smite
	 * flash lasting 140 ms. Type 2 is a 1000-unit blast lasting 150 ms plus a 50 by 2000 beam,
	 * centred 1000 above, whose bottom edge meets the blast centre. Play only creates types 1 and
	 * 2.
	 */
	class Effect {
		int Etype;
		Quad2D beamQuadd;
		Quad2D quadd;
		PImage img;
		PImage beamImg;
		int lifeCounter, lifeTime;

		public Effect(int type, PVector center){
			// Images are loaded again for every new effect.
			beamImg = loadImage("beam.png");
			lifeCounter = 0;
			switch(type){
			case 1: 
				quadd = new Quad2D(center, 110,110);
				lifeTime = 140;
				img = loadImage("smiteEffect.png");
				break;
			case 2: 
				quadd = new Quad2D(center, 1000,1000);
				beamQuadd = new Quad2D(new PVector(center.x,center.y-1000,0), 50, 2000);
				lifeTime = 150;
				img = loadImage("fingEffect.png");
				Etype = 2;
				break;
			}
		}
		/**
		 * Returns true once the accumulated time passes lifeTime, which tells Play to remove the
		 * effect.
		 */
		public boolean Update(long elapsed){
			lifeCounter += elapsed;
			if (lifeCounter > lifeTime){ return true; }
			return false;
		}
		public void Draw(){
			quadd.Draw(img);
			// Etype is set only for type 2, so the beam is drawn only for finger-of-god effects.
			if (Etype == 2){
				beamQuadd.Draw(beamImg); 
			} 
		}
	}

	/**
	 * Renderer class name passed to size(); GUI compares it to choose vsync or a fixed frame rate.
	 */
	String Mode = "processing.opengl.PGraphicsOpenGL";
	String RMode = "processing.opengl.PGraphicsOpenGL"; //for double buffering and vsync
	/**
	 * Loaded by GUI and shared by every text call in the sketch.
	 */
	PFont fontA;
	boolean bFlush = false;

	/**
	 * Draws the HUD in world coordinates relative to the camera. With the view spanning plus or
	 * minus cwidth, camera x minus cwidth is the left screen edge. For example, camera x 2000 and
	 * cwidth 800 put the fps text at x 1235.
	 */
	class GUI {
		Camera3D cameraa;
		World earth;
		Player p1;
		Quad2D ISmiteQ,IFingGodQ,IEntangleQ,ISaucerQ,IVirusQ,IActiveQ;
		PImage ISmite,IFingGod,IEntangle,ISaucer,IVirus,IActive, notReady;
		GUI(Camera3D camera, World world, Player p1){
			ISmiteQ =		new Quad2D(new PVector(), 60,60);
			IFingGodQ =		new Quad2D(new PVector(), 60,60);
			IEntangleQ =	new Quad2D(new PVector(), 60,60);
			ISaucerQ = 		new Quad2D(new PVector(), 60,60);
			IVirusQ =		new Quad2D(new PVector(), 60,60);
			IActiveQ =		new Quad2D(new PVector(), 90,90);

			ISmite = loadImage("ISmite.bmp"); 
			IFingGod = loadImage("IFingGod.bmp"); 
			IEntangle = loadImage("IEntangle.bmp"); 
			ISaucer = loadImage("ISaucer.bmp"); 
			IVirus = loadImage("IVirus.bmp"); 
			IActive = loadImage("pukecircle.png");
			notReady = loadImage("55alphaBlack.png");

			cameraa = camera; earth = world; 
			this.p1 = p1;
			// == compares references; both fields hold the same literal, and Java interns string
			// literals, so the test succeeds.
			if (RMode == "processing.opengl.PGraphicsOpenGL"){Mode = "processing.opengl.PGraphicsOpenGL"; }
			size(800, 600, Mode);
			// With OpenGL, a swap interval of 1 syncs buffer swaps to the display refresh;
			// otherwise the frame rate is capped at 60.
			if (Mode == "processing.opengl.PGraphicsOpenGL"){
				((PJOGL) beginPGL()).gl.getContext().setSwapInterval(1); endPGL();
			}else{frameRate( 60 );}
			background( 100 ); 
			fontA = loadFont("ComicSansMS-48.vlw");
		}
		public void Draw(long elapsed){
			fill(color(100,100,100,100));
			textFont(fontA,24);
			text("fps    " + (int)frameRate, cameraa.pos.x-cameraa.cwidth + 35, cameraa.pos.y-cameraa.cheight+155);

			if (earth.levelUpDisplayTimeCounter > 0){
				earth.levelUpDisplayTimeCounter -= elapsed;
				textFont(fontA,65);
				// The banner counter falls from levelUpDisplayTime. It fades in while the counter
				// is above display time minus fade time and fades out below fade time; in between
				// it keeps the opaque fill. Example: counter 4500 gives alpha (5500-4500)/2000*100
				// = 50.
				if (earth.levelUpDisplayTimeCounter > earth.levelUpDisplayTime-earth.levelUpDisplayFadeTime){
					float fade = (earth.levelUpDisplayTime - earth.levelUpDisplayTimeCounter)/(float)earth.levelUpDisplayFadeTime*100;
					fill(color(100,100,100,fade));
				}else if (earth.levelUpDisplayTimeCounter < earth.levelUpDisplayFadeTime){ 
					// Fade-out example: counter 1000 gives (1-(2000-1000)/2000)*100 = 50, falling
					// to 0 as the counter reaches 0.
					float fade = (1-(earth.levelUpDisplayFadeTime - earth.levelUpDisplayTimeCounter)/(float)earth.levelUpDisplayFadeTime)*100;
					fill(color(100,100,100,fade));
				}
				text("Wave "+earth.level, cameraa.pos.x-35, cameraa.pos.y);
			}
			fill(color(100,100,100,100));
			textFont(fontA,18);
			// Each saucer's kill count is drawn just below it, following the saucer as it moves.
			for (int i = 0; i < earth.saucers.size(); i++){
				text("Kills "+((Saucer)earth.saucers.get(i)).kills, ((Saucer)earth.saucers.get(i)).quadd.center.x-70, ((Saucer)earth.saucers.get(i)).quadd.center.y+80);
			}

			textFont(fontA,24);
			// Integer division shows cooldowns in whole seconds, so smite's 850 ms appears as 0 s.
			// Labels are spaced about 310 to 320 units apart along the bottom edge.
			text("1. Smite: "+'\n'+"Req: "+p1.smiteNatureCost+" Nature "+'\n'+"Cooldown "+p1.smiteInterval/1000+" s", cameraa.pos.x-cameraa.cwidth + 60, cameraa.pos.y+cameraa.cheight-75);
			text("2. Virus: "+'\n'+"Req: "+p1.virusNatureCost+" Nature, "+p1.virusRageCost+" Rage"+'\n'+"Cooldown "+p1.virusInterval/1000+" s", cameraa.pos.x-cameraa.cwidth + 60+310, cameraa.pos.y+cameraa.cheight-75);
			text("3. Entangle: "+'\n'+"Req: "+p1.entNatureCost+" Nature"+'\n'+"Cooldown "+p1.entInterval/1000+" s", cameraa.pos.x-cameraa.cwidth + 60+640, cameraa.pos.y+cameraa.cheight-75);
			text("4. Saucer: "+'\n'+"Req: "+p1.saucerLuckCost+" Luck, "+p1.saucerEtherCost+" Ether"+'\n'+"Cooldown "+p1.saucerInterval/1000+" s", cameraa.pos.x-cameraa.cwidth + 60+960, cameraa.pos.y+cameraa.cheight-75);
			text("5. Finger Of God: "+'\n'+"Req: "+p1.fingRageCost+" Rage, "+p1.fingEtherCost+" Ether"+'\n'+"Cooldown "+p1.fingInterval/1000+" s", cameraa.pos.x-cameraa.cwidth + 60+1280, cameraa.pos.y+cameraa.cheight-75);

			textFont(fontA,35);
			text("  Humans Colonies " + earth.humans.humanList.size(), cameraa.pos.x-cameraa.cwidth +15, cameraa.pos.y-cameraa.cheight+105);
			text("  Nature " + p1.nature, cameraa.pos.x-cameraa.cwidth + 430, cameraa.pos.y-cameraa.cheight+55);
			text("Rage " + p1.rage, cameraa.pos.x-cameraa.cwidth + 530+270, cameraa.pos.y-cameraa.cheight+55);
			text("Luck " + p1.luck, cameraa.pos.x-cameraa.cwidth + 530+540, cameraa.pos.y-cameraa.cheight+55);
			text("Ether " + p1.ether, cameraa.pos.x-cameraa.cwidth + 530+810, cameraa.pos.y-cameraa.cheight+55);

			textFont(fontA,30);
			// Positive and zero changes get a plus sign; negative ones print their own minus sign
			// at a different height.
			if (p1.natureDiff >= 0){ text("+"+p1.natureDiff, cameraa.pos.x-cameraa.cwidth + 500, cameraa.pos.y-cameraa.cheight+105); }
			else{text(p1.natureDiff, cameraa.pos.x-cameraa.cwidth + 500, cameraa.pos.y-cameraa.cheight+80);} 

			fill(color(20,80,50,100));
			textFont(fontA,35);
			text("Earth Health " + p1.planetHealth, cameraa.pos.x-cameraa.cwidth + 35, cameraa.pos.y-cameraa.cheight+55);

			// Icons sit in screen order smite, virus, entangle, saucer, finger, matching keys 1 to
			// 5. activeA codes differ: 2 is finger and 5 is virus.
			ISmiteQ.MoveTo(new PVector(cameraa.pos.x-cameraa.cwidth + 110, cameraa.pos.y+cameraa.cheight - 140,0));
			IVirusQ.MoveTo(new PVector(cameraa.pos.x-cameraa.cwidth + 110+310, cameraa.pos.y+cameraa.cheight - 140,0));
			IEntangleQ.MoveTo (new PVector(cameraa.pos.x-cameraa.cwidth + 110+640, cameraa.pos.y+cameraa.cheight - 140,0));
			ISaucerQ.MoveTo(new PVector(cameraa.pos.x-cameraa.cwidth + 110+960, cameraa.pos.y+cameraa.cheight - 140,0));
			IFingGodQ.MoveTo(new PVector(cameraa.pos.x-cameraa.cwidth + 110+1280, cameraa.pos.y+cameraa.cheight - 140,0));
			// Moves the highlight ring behind the icon of the selected ability.
			switch (p1.activeA){
			case 1: IActiveQ.MoveTo(ISmiteQ.center); break;
			case 2: IActiveQ.MoveTo(IFingGodQ.center);break;
			case 3: IActiveQ.MoveTo(IEntangleQ.center); break;
			case 4: IActiveQ.MoveTo(ISaucerQ.center); break;
			case 5: IActiveQ.MoveTo(IVirusQ.center); break;
			}
			IActiveQ.Draw(IActive);
			// An ability that is not ready is drawn normally, then covered with a translucent
			// overlay.
			if (p1.smiteReady){ ISmiteQ.Draw(ISmite); }
			else{ ISmiteQ.Draw(ISmite); ISmiteQ.Draw(notReady); }
			if (p1.fingReady){ IFingGodQ.Draw(IFingGod); }
			else{ IFingGodQ.Draw(IFingGod); IFingGodQ.Draw(notReady); }
			if (p1.entReady){ IEntangleQ.Draw(IEntangle); }
			else{ IEntangleQ.Draw(IEntangle); IEntangleQ.Draw(notReady); }
			if (p1.saucerReady){ ISaucerQ.Draw(ISaucer); }
			else{ ISaucerQ.Draw(ISaucer); ISaucerQ.Draw(notReady); }
			if (p1.virusReady){  IVirusQ.Draw(IVirus); }
			else{ IVirusQ.Draw(IVirus); IVirusQ.Draw(notReady); }

		}
		public void Testdraw(){ 
			fill(color(100,100,100,100));
			textFont(fontA,24);
			text("TESTING IMNPUT",cameraa.pos.x, cameraa.pos.y);
		}
	}

	/**
	 * Shows a game-over image. Input is ignored until liveTime has run down 3000 ms. After that,
	 * any held key returns 0, which makes the sketch rebuild all states and show the menu.
	 */
	class GameOver extends GameState{
		int liveTime = 3000;
		int inputCounter = 0, inputMinTime = 120;
		boolean keys[];
		PImage backgroundImg;
		Camera3D cameraa;
		Quad2D backgroundQuad;

		GameOver(){
			super();
			backgroundImg = loadImage("gameover.jpg");
			// Held state per key code, set and cleared by the forwarded key events.
			keys = new boolean[526];
			cameraa = new Camera3D(new PVector(0,0,0));
			// A square as wide as the camera, centred on the origin where this camera sits.
			backgroundQuad = new Quad2D(cameraa.pos,cameraa.cwidth,cameraa.cwidth );
		}
		public int Update(long elapsed){
			liveTime -= elapsed;
			if (liveTime <= 0){
				if (keyPressed) { return 0; }
				if (checkKey("enter") || checkKey("s") || checkKey("space")){
					println("inputtt"); 
					return 1;
				}
			}
			return -1; //nothing happens
		}
		public void Draw(long elapsed){
			background(0); 
			// The view spans cwidth horizontally and 2*cheight/1.5 vertically. For an 800 by 600
			// window both are 800, so the square background fills the screen.
			ortho(-cameraa.cwidth/2,cameraa.cwidth/2, -cameraa.cheight/1.5f,cameraa.cheight/1.5f, -100, 100);
			camera(cameraa.pos.x, cameraa.pos.y, 10, 
					cameraa.pos.x, cameraa.pos.y, 0, 
					0, 1, 0); 
			backgroundQuad.Draw(backgroundImg); 
		}
		public void PrintVector(PVector point){
			System.out.println("vec x y z: "+point.x+" "+ point.y+" "+ point.z);
		}
		/**
		 * Scans codes 0 to 525 for the first one whose key text matches the name, ignoring case,
		 * and returns whether that key is held. A name that matches nothing gives false.
		 */
		public boolean checkKey(String keyName){ 
			for (int  i = 0; i < keys.length; i++){
				if(KeyEvent.getKeyText(i).toLowerCase().equals(keyName.toLowerCase())){ return keys[i];} 
			} 
			return false;
		}
		public void keyPressed() { keys[keyCode] = true; } 
		public void keyReleased(){ keys[keyCode] = false;	} 
	}

	/**
	 * Base state with no-op defaults. Update's return code means: -1 stay, 0 rebuild and go to the
	 * menu, 1 go to play, 2 go to game over.
	 */
	class GameState { 
		boolean isActive; 
		public GameState(){
		}
		public int TakeInput(long elapsed){
			return -1;
		}
		public int Update(long elapsed){
			return -1;
		}
		public void Draw(long elapsed){
		}
		public void mousePressed(){
		}
		public void mouseReleased(){
		}
		public void keyPressed(){
		}
		public void keyReleased(){
		}
	}

	/**
	 * A settlement. Types 1 to 3 are normal and 4 to 6 the same three while entangled. infected is
	 * -1 when healthy, otherwise the play clock time of infection. radius 12 is used for every
	 * collision test.
	 */
	class Human extends Entity{
		boolean isSomeonesClosest = false;
		int infected = -1; //time when virus started
		int type;
		Quad2D quadd;
		float radius = 12;
		int currentCircle;
		public Human(PVector position, int currentCircle, int type){
			this.type = type; 
			quadd = new Quad2D(position, 25, 25); 
			this.currentCircle = currentCircle;
			// Copies the position so pos does not share the caller's vector; the quad also builds
			// its own copy.
			pos.set(position);
		}
		/**
		 * Moves the quad and pos together so drawing and position stay in step.
		 */
		public void Move(PVector offset){
			quadd.Translate(offset);
			pos.add(offset);
		}
		public void MoveX(float dx){
			TranslateQuadX(quadd,dx);
			pos.x += dx;
		}
		public void TranslateQuadX(Quad2D quad, float dx){
			quad.points[0].x += dx;
			quad.points[1].x += dx;
			quad.points[2].x += dx;
			quad.points[3].x += dx;
			quad.center.x += dx;
		}
		public void Draw(PImage image){
			quadd.Draw(image);
		}
	}	
	/**
	 * Title screen: any held key, or a tracked enter, s or space key, returns 1 to start play.
	 */
	class Menu extends GameState{
		int inputCounter = 0, inputMinTime = 120;
		boolean keys[];
		PImage backgroundImg;

		Camera3D cameraa;
		Quad2D backgroundQuad;

		Menu(){
			super();
			backgroundImg = loadImage("mainMenu.jpg");
			keys = new boolean[526];
			cameraa = new Camera3D(new PVector(0,0,0));
			backgroundQuad = new Quad2D(cameraa.pos,cameraa.cwidth,cameraa.cwidth );
		}

		public int Update(long elapsed){
			if (keyPressed) { return 1; }
			if (checkKey("enter") || checkKey("s") || checkKey("space")){
				println("inputtt"); 
				return 1;
			}
			return -1; //nothing happens
		}

		public void Draw(long elapsed){
			background(0); 
			ortho(-cameraa.cwidth/2,cameraa.cwidth/2, -cameraa.cheight/1.5f,cameraa.cheight/1.5f, -100, 100);
			camera(cameraa.pos.x, cameraa.pos.y, 10, 
					cameraa.pos.x, cameraa.pos.y, 0, 
					0, 1, 0); 
			backgroundQuad.Draw(backgroundImg); 
		}
		public void PrintVector(PVector point){
			System.out.println("vec x y z: "+point.x+" "+ point.y+" "+ point.z);
		}
		public boolean checkKey(String keyName){ 
			for (int  i = 0; i < keys.length; i++){
				if(KeyEvent.getKeyText(i).toLowerCase().equals(keyName.toLowerCase())){ return keys[i];} 
			} 
			return false;
		}
		public void keyPressed() { keys[keyCode] = true; } 
		public void keyReleased(){ keys[keyCode] = false;	}

	}
	class Play extends GameState{
		/**
		 * Play time in milliseconds. It stops advancing once Update starts returning the game-over
		 * code.
		 */
		int clockTime = 0; 
		/**
		 * A level is gained each time clockTime passes nextLevelUp, which grows by 40000 ms each
		 * time.
		 */
		int levelUpInterval = 40000; int nextLevelUp = levelUpInterval;
		ArrayList effects;

		Quad2D crosshair;
		PImage crosshairImg;

		GUI gui;
		boolean drawWorld = true;
		/**
		 * Mouse offsets shorter than this give no movement.
		 */
		float mouseInputThreshold = 1;
		float speedMult = 0.1f;
		World earth;
		int centerPosX;
		int centerPosY;
		boolean mouseLocked = true;

		Camera3D cameraa;
		Player p1;
		/**
		 * Camera and player start at the horizontal middle of the map at height 0, and the
		 * crosshair starts on the camera.
		 */
		Play(){
			super();
			effects = new ArrayList();
			earth = new World();
			cameraa = new Camera3D(new PVector(earth.worldWidth/2,0,0));
			earth.star.cameraa = cameraa;
			p1 = new Player(new PVector(earth.worldWidth/2,0,0), 32,32);

			crosshairImg = loadImage("crosshair.png");
			crosshair = new Quad2D(cameraa.pos,32,32);
			gui = new GUI(cameraa, earth, p1);
		}

		/**
		 * Number keys select the active ability. Keys 2 and 5 map to codes 5 and 2 because activeA
		 * uses its own numbering.
		 */
		public int TakeInput(long elapsed){
			if (keyPressed){
				switch(key){
				case '1': p1.activeA = 1; break;
				case '2': p1.activeA = 5; break;
				case '3': p1.activeA = 3; break;
				case '4': p1.activeA = 4; break;
				case '5': p1.activeA = 2; break; 
				}
			}

			return -1;
		}

		/**
		 * At most one level per call. Each level shortens the spawn interval by 60 ms down to a
		 * floor of 140, so from 1700 the floor is reached after 26 level-ups.
		 */
		public void LevelUp(){
			if (clockTime > nextLevelUp){
				nextLevelUp += levelUpInterval;
				earth.level++;
				earth.levelUpDisplayTimeCounter = earth.levelUpDisplayTime;
				earth.humans.humanSpawnTime -= 60;
				if (earth.humans.humanSpawnTime < 140){ earth.humans.humanSpawnTime = 140; }
			}
		}

		public int Update(long elapsed){ 
			if (effects.size() > 0){ 
				// Effects are updated and removed back to front so removal does not skip an entry.
				for (int i = effects.size()-1; i >= 0; i--){
					if (((Effect)effects.get(i)).Update(elapsed)){
						effects.remove(i);
					}
				}
			}

			// Once health reaches 0, nothing else advances and code 2 switches to game over.
			if (p1.planetHealth <= 0){ return 2; }
			clockTime +=  elapsed; 
			LevelUp();
			TakeInput(elapsed); 
			// Mouse offset from the window centre, nudged by small fixed amounts, used as the
			// steering vector.
			p1.mouseInput = new PVector(mouseX + 3f - width/2f, mouseY + 25f - height/2f);
			// Each window pixel covers two world units. Mouse x 400 puts the crosshair at the
			// camera's x, and mouse x 0 at its left edge.
			crosshair.MoveTo(new PVector (cameraa.pos.x - cameraa.cwidth+mouseX*2, cameraa.pos.y- cameraa.cheight+mouseY*2));

			// Speed grows with distance from the centre. A mouse input of length 200 gives thrust
			// 199 and velocity 19.9 units per frame, capped at maxVel.
			float thrust = p1.mouseInput.mag()-mouseInputThreshold;
			if (thrust < 0){
				thrust = 0;
			}
			PVector direction = new PVector(); 
			direction.set(p1.mouseInput);
			direction.normalize();
			direction.mult(thrust); 
			p1.velocity = PVector.mult(direction,speedMult);
			if (p1.velocity.mag() > p1.maxVel){ p1.velocity.normalize(); p1.velocity.mult(p1.maxVel); }
			p1.pos.add(p1.velocity);  
			cameraa.pos.add(p1.velocity);   
			// Only vertical movement is bounded, since the map loops horizontally. If the view's
			// top edge passes the map's top, player and camera are pushed back by the overshoot.
			// Column 0 supplies the bounds, and every column has the same height.
			if (cameraa.pos.y-cameraa.cheight < earth.worldMapQuads[0].points[0].y){
				p1.pos.y -= cameraa.pos.y-cameraa.cheight - earth.worldMapQuads[0].points[0].y;
				cameraa.pos.y -= cameraa.pos.y-cameraa.cheight - earth.worldMapQuads[0].points[0].y; 
			}
			else if (cameraa.pos.y+cameraa.cheight > earth.worldMapQuads[0].points[2].y){
				p1.pos.y -= cameraa.pos.y+cameraa.cheight - earth.worldMapQuads[0].points[2].y;
				cameraa.pos.y -= cameraa.pos.y+cameraa.cheight - earth.worldMapQuads[0].points[2].y;
			}

			// Readiness is refreshed before clicks are processed, so a cast sees current costs and
			// cooldowns.
			ProcessAbilityReady();
			ProcessMouseClicks();
			ProcessEntangle(elapsed);
			ProcessSaucers();
			ProcessVirus();
			ProcessNature();
			ProcessRage(); 
			earth.Update(elapsed,cameraa); 
			return -1;
		} 

		/**
		 * Each flag is recomputed every frame: true only after the cooldown time has passed and
		 * while the resources cover the cost.
		 */
		public void ProcessAbilityReady(){
			if (clockTime > p1.nextSmiteInterval && p1.nature >= p1.smiteNatureCost){ p1.smiteReady = true; }else { p1.smiteReady = false;}
			if (clockTime > p1.nextFingInterval && p1.ether >= p1.fingEtherCost && p1.rage >= p1.fingRageCost){ p1.fingReady = true; }else { p1.fingReady = false;}
			if (clockTime > p1.nextEntInterval && p1.nature >= p1.entNatureCost){ p1.entReady = true; }else { p1.entReady = false;}
			if (clockTime > p1.nextSaucerInterval && p1.ether >= p1.saucerEtherCost && p1.luck >= p1.saucerLuckCost){ p1.saucerReady = true; }else { p1.saucerReady = false;}
			if (clockTime > p1.nextVirusInterval && p1.nature >= p1.virusNatureCost && p1.rage >= p1.virusRageCost){ p1.virusReady = true; }else { p1.virusReady = false;}
		}
		boolean testDraw = false;
		/**
		 * While the left button is held, the active ability is tried every frame. The ready flag
		 * and the cooldown stop repeated casts.
		 */
		public void ProcessMouseClicks(){
			if (left){ 
				testDraw = true;
				switch (p1.activeA){
				case 1:  Smite(); break;
				case 2: FingerOfGod(); break;
				case 3: Entangle(); break;
				case 4: Saucer(); break;
				case 5: Virus(); break;
				}
			}else{ 
				testDraw = false;
			} 
		}
		/**
		 * Counts down every entangle area. When one expires, every entangled human reverts to its
		 * normal type, not only those under that area, and the area is removed.
		 */
		public void ProcessEntangle(long elapsed){
			if (earth.entangles.size() > 0){
				for (int i = earth.entangles.size()-1; i >= 0; i--){
					((BoundingCircle)earth.entangles.get(i)).lifeTime -= elapsed;
					if (((BoundingCircle)earth.entangles.get(i)).lifeTime <= 0){
						for (int j = earth.humans.humanList.size()-1; j >= 0; j--){ 
							if (((Human)earth.humans.humanList.get(j)).type == 4){
								((Human)earth.humans.humanList.get(j)).type = 1;
							}else if (((Human)earth.humans.humanList.get(j)).type == 5){ 
								((Human)earth.humans.humanList.get(j)).type = 2;
							}else if (((Human)earth.humans.humanList.get(j)).type == 6){ 
								((Human)earth.humans.humanList.get(j)).type = 3;
							}
						}
						earth.entangles.remove(i);
					}
				}
			}else{ return; }
		}
		public void ProcessSaucers(){
			if (earth.saucers.size() > 0){ 
				// For each saucer, every human within its attack radius is killed and counted.
				// Humans are scanned backwards so removal does not skip anyone.
				for (int i = earth.saucers.size()-1; i >= 0; i--){
					for (int j = earth.humans.humanList.size()-1; j >= 0; j--){
						if(CircleCollisionNoOverlap(((Saucer)earth.saucers.get(i)).quadd.center,((Saucer)earth.saucers.get(i)).attackRadius,((Human)earth.humans.humanList.get(j)).quadd.center,((Human)earth.humans.humanList.get(j)).radius)){
							KillHuman(j);
							((Saucer)earth.saucers.get(i)).kills++;
						}
					}
				}
			}else{return;}
		}
		/**
		 * Every processVirusTime ms, each infected human spreads infection to humans within
		 * virusInfectRange plus their radius and is then killed.
		 */
		public void ProcessVirus(){
			if (p1.virusExist){
				if (clockTime > p1.nextVirusProcess){
					p1.nextVirusProcess =clockTime+p1.processVirusTime;
					// The flag is cleared and raised again only when an infected human is
					// processed. Since each human is within range of itself, any processed
					// infected human keeps the virus alive for another tick.
					p1.virusExist = false;
					for (int i = earth.humans.humanList.size()-1; i >= 0; i--){
						if (((Human)earth.humans.humanList.get(i)).infected > -1){
							// Humans infected at this very tick have infected equal to clockTime
							// and wait for the next tick, so infection spreads one ring per tick.
							// Example: cast at 1000, those hit die at 2250, and their neighbours
							// die at 3500.
							if (((Human)earth.humans.humanList.get(i)).infected < clockTime) {
								for (int j = earth.humans.humanList.size()-1; j >= 0; j--){
									if (CircleCollisionNoOverlap(((Human)earth.humans.humanList.get(i)).quadd.center,p1.virusInfectRange,((Human)earth.humans.humanList.get(j)).quadd.center,((Human)earth.humans.humanList.get(j)).radius)){
										if (((Human)earth.humans.humanList.get(j)).infected == -1){
											((Human)earth.humans.humanList.get(j)).infected = clockTime;
										}
										p1.virusExist = true;
									}
								}
								// Removing index i does not disturb the lower indices still to be
								// visited by the backward loop.
								KillHuman(i);
							}
						}
					}
				}
			}
		}
		/**
		 * Costs 20 nature and starts an 850 ms cooldown, then kills every human within smiteRadius
		 * of the crosshair, plus the human's radius. Example: nature 1000 drops to 980, and the
		 * next smite is allowed once clockTime exceeds now + 850.
		 */
		public void Smite(){
			if (p1.smiteReady && p1.nature >= p1.smiteNatureCost){
				effects.add(new Effect(1, crosshair.center));
				p1.smiteReady = false;
				p1.nextSmiteInterval = clockTime+p1.smiteInterval;
				p1.nature -= p1.smiteNatureCost;
				if (earth.humans.humanList.size() > 0){
					for (int i = earth.humans.humanList.size()-1; i >= 0; i--){
						if(CircleCollisionNoOverlap(crosshair.center,p1.smiteRadius,((Human)earth.humans.humanList.get(i)).quadd.center,((Human)earth.humans.humanList.get(i)).radius)){
							KillHuman(i);
						}
					}
				}else{return;}
			}
		}
		/**
		 * Needs both ether and rage. It kills every human within 550 of the crosshair and shows
		 * the large blast effect.
		 */
		public void FingerOfGod(){
			if (p1.fingReady && p1.ether >= p1.fingEtherCost && p1.rage >= p1.fingRageCost){
				effects.add(new Effect(2, crosshair.center));
				p1.nextFingInterval=clockTime+p1.fingInterval;
				p1.ether -= p1.fingEtherCost;
				p1.rage -= p1.fingRageCost;
				p1.fingReady = false;
				if (earth.humans.humanList.size() > 0){
					for (int i = earth.humans.humanList.size()-1; i >= 0; i--){
						if(CircleCollisionNoOverlap(crosshair.center,p1.fingRadius,((Human)earth.humans.humanList.get(i)).quadd.center,((Human)earth.humans.humanList.get(i)).radius)){
							KillHuman(i);
						}
					}
				}else{return;}
			}
		}
		/**
		 * Spends nature to place an area of radius entRadius for entLifeTime ms. If the active
		 * star is under it, the star switches to ether mode. Humans inside switch from type 1, 2
		 * or 3 to 4, 5 or 6, which stops their nature damage.
		 */
		public void Entangle(){
			if (p1.entReady && p1.nature >= p1.entNatureCost){
				p1.entReady = false;
				p1.nextEntInterval=clockTime+p1.entInterval;
				p1.nature -= p1.entNatureCost;
				earth.entangles.add(new BoundingCircle(crosshair.center, p1.entRadius*4, false, 0));
				((BoundingCircle)earth.entangles.get(earth.entangles.size()-1)).lifeTime  = p1.entLifeTime;
				if (CircleCollisionNoOverlap(earth.star.quadd.center, earth.star.sizee/2,crosshair.center,p1.entRadius) && earth.star.active){
					earth.star.GoToEtherMode();
				}
				if (earth.humans.humanList.size() > 0){
					for (int i = earth.humans.humanList.size()-1; i >= 0; i--){
						if(CircleCollisionNoOverlap(crosshair.center,p1.entRadius,((Human)earth.humans.humanList.get(i)).quadd.center,((Human)earth.humans.humanList.get(i)).radius)){
							if (((Human)earth.humans.humanList.get(i)).type == 1){
								((Human)earth.humans.humanList.get(i)).type = 4;
							}else if (((Human)earth.humans.humanList.get(i)).type == 2){
								((Human)earth.humans.humanList.get(i)).type = 5;
							}else if (((Human)earth.humans.humanList.get(i)).type == 3){
								((Human)earth.humans.humanList.get(i)).type = 6;
							}
						}
					}
				}else{return;}
			} 
		}
		/**
		 * Spends luck and ether to place a saucer at the crosshair; a radius of 75 gives an attack
		 * radius of 56.25.
		 */
		public void Saucer(){
			if (p1.saucerReady && p1.luck >= p1.saucerLuckCost && p1.ether >= p1.saucerEtherCost){ 
				p1.saucerReady = false;
				p1.nextSaucerInterval = clockTime+p1.saucerInterval;
				p1.luck -= p1.saucerLuckCost;
				p1.ether -= p1.saucerEtherCost;
				earth.saucers.add(new Saucer(crosshair.center, p1.saucerRadius));
			}
		}
		/**
		 * Marks every human within virusRadius of the crosshair as infected now and schedules the
		 * first spread one processVirusTime later.
		 */
		public void Virus(){
			if (p1.virusReady && p1.rage >= p1.virusRageCost && p1.nature >= p1.virusNatureCost){ 
				p1.virusReady = false;
				p1.nextVirusInterval = clockTime + p1.virusInterval;
				p1.rage -= p1.virusRageCost;
				p1.nature -= p1.virusNatureCost;
				for (int i = earth.humans.humanList.size()-1; i >= 0; i--){
					if (CircleCollisionNoOverlap(crosshair.center,p1.virusRadius, ((Human)earth.humans.humanList.get(i)).quadd.center, ((Human)earth.humans.humanList.get(i)).radius)) 
					{
						((Human)earth.humans.humanList.get(i)).infected = clockTime;
						p1.virusExist = true;
						p1.nextVirusProcess = clockTime + p1.processVirusTime;
					}
				}
			} 
		}
		/**
		 * Each kill adds 1 rage. Callers scan backwards, so indices below the removed one stay
		 * valid.
		 */
		public void KillHuman(int humanIndex){
			earth.humans.humanList.remove(humanIndex);
			p1.rage +=1;
		}

		/**
		 * Once per second: sums the damage of types 1 to 3, halves it, adds 100, and quarters any
		 * remaining deficit. Example: 60 type-3 humans give -540, then -270, then -170, then -42
		 * after truncation. Nature is clamped to 0 to 1000, and at 0 the planet loses 5 health.
		 */
		public void ProcessNature(){
			if (clockTime > p1.nextNatureInterval){
				// Adding to the schedule, rather than to clockTime, keeps ticks on a fixed grid.
				p1.nextNatureInterval += p1.processNatureInterval;
				p1.natureDiff = 0;
				if (earth.humans.humanList.size() > 0){
					for (int i =0; i < earth.humans.humanList.size(); i++){
						switch(((Human)earth.humans.humanList.get(i)).type){
						case 1: p1.natureDiff -= earth.humans.type1Dmg; break;
						case 2: p1.natureDiff -= earth.humans.type2Dmg; break;
						case 3: p1.natureDiff -= earth.humans.type3Dmg; break;
						}
					}
				}
				p1.natureDiff = (int)(p1.natureDiff * 0.5f);
				p1.natureDiff += 100;
				if (p1.natureDiff < 0){ println("naturediff before = "+p1.natureDiff); p1.natureDiff = (int)(p1.natureDiff * 0.25f); println("naturediff after = "+p1.natureDiff);}
				p1.nature += p1.natureDiff;
				if(p1.nature > 1000){ p1.nature= 1000; }
				else if (p1.nature < 0){ p1.nature = 0; }
				if (p1.nature <= 0){
					p1.planetHealth -= 5;
				}
			}
		} 
		/**
		 * Rage drops by 1 each second and is clamped to 0 to 100 only on these ticks, so kills can
		 * push it above 100 in between.
		 */
		public void ProcessRage(){
			if (clockTime > p1.nextRageInterval){
				p1.nextRageInterval += p1.processRageInterval;
				p1.rage -= p1.rageLossPerInterval;
				if (p1.rage < 0){ p1.rage = 0; }else if (p1.rage > 100){ p1.rage = 100; }
			}
		}
		/**
		 * Runs on mouse release before the button flags clear, so right is still true for a
		 * right-click. The crosshair must come within 20 plus half the star's size. An ether-mode
		 * star gives 1 ether and resets; otherwise it gives 1 luck. Either way the star
		 * deactivates.
		 */
		public void ProcessStar(){
			if (right && CircleCollisionNoOverlap(crosshair.center,20,earth.star.quadd.center,earth.star.sizee/2) && earth.star.active){ 
				if (earth.star.etherMode){ earth.star.GoToStarMode(); p1.ether +=1; } 
				else{ p1.luck += 1; }
				earth.star.active = false;
			} 
		}
		public boolean CircleCollisionNoOverlap(PVector center, float radius, PVector other, float otherRadius){
			if (PVector.sub(center,other).mag() < radius+otherRadius){
				return true;
			}
			return false;
		} 
		/**
		 * Returns a push-out vector from other toward center, as long as the overlap; with no
		 * collision it returns zero. When the centres coincide, the zero direction is replaced by
		 * a small x component so the push is not zero.
		 */
		public PVector CircleCollision(PVector center, float radius, PVector other, float otherRadius){
			if (PVector.sub(center,other).mag() < radius+otherRadius){
				PVector offset = PVector.sub(center,other);
				float overlap = (radius+otherRadius-offset.mag());
				offset.normalize();
				if (offset.mag() == 0){ offset.x = 0.1f; }
				return PVector.mult(offset,overlap);
			}
			return new PVector(0, 0, 0);
		}
		public void Draw(long elapsed){
			background(0); 
			// The view spans plus or minus cwidth and cheight around the camera, twice the window
			// size in world units, which GUI and the crosshair mapping assume.
			ortho(-cameraa.cwidth,cameraa.cwidth, -cameraa.cheight,cameraa.cheight, -100, 100);
			camera(cameraa.pos.x, cameraa.pos.y, 10, 
					cameraa.pos.x, cameraa.pos.y, 0, 
					0, 1, 0);

			// Draw order is world, effects, the ability range ring, the crosshair and then the
			// HUD.
			earth.Draw(elapsed,cameraa, drawWorld); 
			for (int i = effects.size()-1; i >= 0; i--){
				((Effect)effects.get(i)).Draw();
			}
			p1.Draw(crosshair.center); 
			crosshair.Draw(crosshairImg); 
			gui.Draw(elapsed); 
		}
		public void PrintVector(PVector point){
			System.out.println("vec x y z: "+point.x+" "+ point.y+" "+ point.z);
		}
		/**
		 * Play's own button flags, set by the events the sketch forwards; they shadow the
		 * sketch-level fields of the same names.
		 */
		boolean left = false;
		boolean right = false;
		boolean center = false;

		public void mousePressed(){ 
			if(mouseButton == LEFT  ){left = true;}
			if(mouseButton == RIGHT  ){ right = true;} 
			if(mouseButton == CENTER){center = true;} 
		}

		public void mouseReleased(){ 
			ProcessStar(); 
			if(mouseButton == LEFT  ){left = false;}
			if(mouseButton == RIGHT  ){ right = false;} 
			if(mouseButton == CENTER){center = false;} 

		}
	}

	/**
	 * All intervals and other times are in ms of play clock. next* fields hold the clock
	 * time at which the ability or tick is next due.
	 */
	class Player extends Entity{
		/**
		 * Resources: nature is capped at 1000 by ProcessNature and rage at 100 by ProcessRage;
		 * luck and ether come from the star.
		 */
		int planetHealth = 100;
		int nature = 1000, rage = 25; int luck = 2; int ether = 3;
		int processNatureInterval = 1000; int nextNatureInterval = processNatureInterval;
		int processRageInterval = 1000; int nextRageInterval = processRageInterval;
		int rageLossPerInterval = 1; 

		boolean smiteReady = true; 
		/**
		 * next times start at 0, so every ability is available as soon as the clock passes 0.
		 */
		int smiteInterval = 850;  int nextSmiteInterval = 0;
		float smiteRadius = 50;
		Quad2D smiteRadiusQ; PImage smiteRadiusImg;
		int smiteNatureCost = 20;

		boolean fingReady = true; 
		int fingInterval = 6000;  int nextFingInterval = 0;
		float fingRadius = 550;
		Quad2D fingRadiusQ; PImage fingRadiusImg;
		int fingEtherCost = 1; int fingRageCost = 20;

		boolean entReady = true; 
		int entInterval = 15000;  int nextEntInterval = 0;
		float entRadius = 300;
		Quad2D entRadiusQ; PImage entRadiusImg;
		/**
		 * The entangle area lasts 13000 ms, shorter than the 15000 ms cooldown, so areas from this
		 * ability never overlap in time.
		 */
		int entNatureCost = 75; int entLifeTime = 13000;

		boolean saucerReady = true; 
		int saucerInterval = 10000;  int nextSaucerInterval = 0;
		float saucerRadius = 75;
		Quad2D saucerRadiusQ; PImage saucerRadiusImg;
		int saucerLuckCost = 1; int saucerEtherCost = 1;

		boolean virusReady = true; 
		int virusInterval = 4000;  int nextVirusInterval = 0;
		float virusRadius = 75;
		Quad2D virusRadiusQ; PImage virusRadiusImg;
		int virusRageCost = 10; int virusNatureCost = 10; 
		/**
		 * Milliseconds between virus spread ticks, and the time of the next one.
		 */
		int processVirusTime = 1250;  int nextVirusProcess = 0;
		int virusInfectRange = 160;
		boolean virusExist = false; 
		int natureDiff = 0;

		/**
		 * Selected ability: 1 smite, 2 finger of god, 3 entangle, 4 saucer, 5 virus.
		 */
		int activeA = 1;
		boolean dirLeft = true;
		PVector velocity = new PVector(0,0,0);
		/**
		 * Upper limit on movement per frame in world units.
		 */
		float maxVel = 50;
		PVector mouseInput = new PVector(0,0,0);
		PVector prevMouseInput = new PVector(0,0,0);
		PVector down = new PVector(0,0,0);
		PImage img;
		float radius;
		/**
		 * pos holds the given vector itself rather than a copy. The range quads start at the
		 * origin and are moved onto the crosshair each time they are drawn.
		 */
		Player(PVector position, float width, float height){
			radius = height/2.0f;
			pos = position;
			smiteRadiusQ = new Quad2D(new PVector(0,0,0), smiteRadius*2,smiteRadius*2);
			smiteRadiusImg = loadImage("yel10Rad.png");

			fingRadiusQ = new Quad2D(new PVector(0,0,0), fingRadius*2,fingRadius*2);
			fingRadiusImg = loadImage("purpRad.png");

			entRadiusQ = new Quad2D(new PVector(0,0,0), entRadius*2,entRadius*2);
			entRadiusImg = loadImage("greRad.png");
			
			saucerRadiusQ = new Quad2D(new PVector(0,0,0), saucerRadius*2,saucerRadius*2);
			saucerRadiusImg = loadImage("yelRad.png");
			
			virusRadiusQ = new Quad2D(new PVector(0,0,0), virusRadius*2,virusRadius*2);
			virusRadiusImg = loadImage("redRad.png");
		}
		public void Update(){
		}
		public void Translate(PVector offset){
			pos.add(offset);
		}
		/**
		 * Returns the negated signed angle from a to b in radians, via atan2 of cross and dot.
		 * Example: a (1,0) and b (0,1) give cross 1 and dot 0, so -π/2.
		 */
		public float FindAngle2D(PVector a, PVector b){
			return -atan2 (a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y ); 
		}
		/**
		 * Rotates by a quarter turn: clockwise maps (x,y) to (y,-x), otherwise to (-y,x). Example:
		 * (1,0) clockwise becomes (0,-1).
		 */
		public PVector ReturnNormal(PVector v, boolean clockwise){
			PVector normal = new PVector();  
			normal.set(v);
			if (clockwise){
				float y = normal.y;
				normal.y = -normal.x;
				normal.x = y;
			}else{
				float y = normal.y;
				normal.y = normal.x;
				normal.x = -y;
			}
			return normal;
		}
		public PVector RotateVector(PVector origin, float angle, PVector point){
			PVector rel = new PVector();
			rel.set(point);
			rel.sub(origin);
			PVector result = new PVector();
			result.x = rel.x * cos(angle) - rel.y * sin(angle);
			result.y = rel.x * sin(angle) + rel.y * cos(angle);
			result.add(origin);
			return result;
		} 
		/**
		 * Reflects point across the line through lineA and lineB by subtracting twice its
		 * projection on the line's normal. Example: line along the x axis, point (2,3): normal
		 * (0,-1) and dot -3, so the result is (2,-3).
		 */
		public PVector MirrorVector2D(PVector point, PVector lineA, PVector lineB){
			PVector normal = ReturnNormal(PVector.sub(lineA, lineB),true);
			PVector rel = new PVector();
			rel.set(point);
			rel.sub(lineB);
			PVector result = PVector.sub(rel,PVector.div(PVector.mult(normal,(2*rel.dot(normal))),pow(normal.mag(),2)));
			result.add(lineB);
			return result;
		}
		/**
		 * The active ability's range ring is drawn on the crosshair only while that ability is
		 * ready.
		 */
		public void Draw(PVector center){
			switch (activeA){
			case 1: if (smiteReady){ smiteRadiusQ.MoveTo(center); smiteRadiusQ.Draw(smiteRadiusImg); } break;
			case 2: if (fingReady){ fingRadiusQ.MoveTo(center); fingRadiusQ.Draw(fingRadiusImg); } break;
			case 3: if (entReady){ entRadiusQ.MoveTo(center); entRadiusQ.Draw(entRadiusImg); } break;
			case 4: if (saucerReady){ saucerRadiusQ.MoveTo(center); saucerRadiusQ.Draw(saucerRadiusImg); } break;
			case 5: if (virusReady){ virusRadiusQ.MoveTo(center); virusRadiusQ.Draw(virusRadiusImg); } break;
			}

		}

	}

	/**
	 * Corners are ordered top-left, top-right, bottom-right, bottom-left for y pointing down.
	 * Visibility checks read points[0].x as the left edge and points[2].x as the right.
	 */
	class Quad2D{
		PVector points[] = new PVector[4];
		PVector center;
		Quad2D(){
			points[0] = new PVector(0,0,0);
			points[1] = new PVector(100,0,0);
			points[2] = new PVector(100,100,0);
			points[3] = new PVector(0,100,0);
			SetCenter();
		}
		/**
		 * Keeps the given vectors themselves and derives the centre as their average.
		 */
		Quad2D(PVector corner0, PVector corner1, PVector corner2, PVector corner3){
			points[0] = corner0;
			points[1] = corner1;
			points[2] = corner2;
			points[3] = corner3;
			SetCenter();
		}
		/**
		 * Builds four new corner vectors around origin and copies origin into center, so the quad
		 * shares nothing with the caller.
		 */
		Quad2D(PVector origin, float width, float height){
			points[0] = new PVector(origin.x-width/2, origin.y-height/2, origin.z);
			points[1] = new PVector(origin.x+width/2, origin.y-height/2, origin.z);
			points[2] = new PVector(origin.x+width/2, origin.y+height/2, origin.z);
			points[3] = new PVector(origin.x-width/2, origin.y+height/2, origin.z);
			center = new PVector();  center.set(origin);
		}
		public void set(Quad2D other){
			points[0].set(other.points[0]);
			points[1].set(other.points[1]);
			points[2].set(other.points[2]);
			points[3].set(other.points[3]);
			center.set(other.center);
		}
		public void SetCenter(){
			PVector sum = new PVector(0,0,0);
			for (int i = 0; i < 4; i++){
				sum.add(points[i]);
			}
			sum.div(4);
			center = sum;
		}
		public void Translate(PVector offset){
			points[0].add(offset);
			points[1].add(offset);
			points[2].add(offset);
			points[3].add(offset);
			center.add(offset);
		}
		/**
		 * Translates by the gap between target and the centre, keeping the shape.
		 */
		public void MoveTo(PVector target){
			Translate(PVector.sub(target,center));
		}
		/**
		 * Texture coordinates are given in image pixels, mapping the whole image onto the quad.
		 */
		public void Draw(PImage image){
			beginShape(QUAD);
			texture(image); 
			vertex(points[0].x, points[0].y, points[0].z, 0, 0);
			vertex(points[1].x, points[1].y, points[1].z, image.width, 0);
			vertex(points[2].x, points[2].y, points[2].z, image.width, image.height);
			vertex(points[3].x, points[3].y, points[3].z, 0, image.height);
			endShape();
		}  
		/**
		 * Maps a sub-rectangle of the image; World uses it to draw one column's slice of the map.
		 */
		public void Draw(PImage image, float u0,float v0,float u1,float v1){
			beginShape(QUAD);
			texture(image); 
			vertex(points[0].x, points[0].y, points[0].z, u0, v0);
			vertex(points[1].x, points[1].y, points[1].z, u1, v0);
			vertex(points[2].x, points[2].y, points[2].z, u1, v1);
			vertex(points[3].x, points[3].y, points[3].z, u0, v1);
			endShape();
		} 
		/**
		 * Returns a new rotated quad and leaves this one unchanged.
		 */
		public Quad2D RotateQuad(PVector origin, float angle){
			Quad2D rotated = new Quad2D();
			rotated.points[0] = RotateVector(origin, angle, points[0]);
			rotated.points[1] = RotateVector(origin, angle, points[1]);
			rotated.points[2] = RotateVector(origin, angle, points[2]);
			rotated.points[3] = RotateVector(origin, angle, points[3]);
			rotated.center = RotateVector(origin, angle, center);
			return rotated;
		}
		public PVector RotateVector(PVector origin, float angle, PVector point){
			PVector rel = new PVector();
			rel.set(point);
			rel.sub(origin);
			PVector result = new PVector();
			result.x = rel.x * cos(angle) - rel.y * sin(angle);
			result.y = rel.x * sin(angle) + rel.y * cos(angle);
			result.add(origin);
			return result;
		}
		/**
		 * Mirrors this quad in place across the line through lineA and lineB.
		 */
		public void MirrorQuad(PVector lineA, PVector lineB){
			points[0] = MirrorVector2D(points[0],lineA,lineB);
			points[1] = MirrorVector2D(points[1],lineA,lineB);
			points[2] = MirrorVector2D(points[2],lineA,lineB);
			points[3] = MirrorVector2D(points[3],lineA,lineB);
			center = MirrorVector2D(center, lineA, lineB);
		}
		public PVector MirrorVector2D(PVector point, PVector lineA, PVector lineB){
			PVector normal = ReturnNormal(PVector.sub(lineA, lineB),true);
			PVector rel = new PVector();
			rel.set(point);
			rel.sub(lineB);
			PVector result = PVector.sub(rel,PVector.div(PVector.mult(normal,(2*rel.dot(normal))),pow(normal.mag(),2)));
			result.add(lineB);
			return result;
		}
		public PVector ReturnNormal(PVector v, boolean clockwise){
			PVector normal = new PVector();  
			normal.set(v);
			if (clockwise){
				float y = normal.y;
				normal.y = -normal.x;
				normal.x = y;
			}else{
				float y = normal.y;
				normal.y = normal.x;
				normal.x = -y;
			}
			return normal;
		}
	}

	/**
	 * A roaming unit that kills humans within attackRadius, as checked in Play.ProcessSaucers. It
	 * moves by vel every frame, and the step length is only recalculated when its heading changes.
	 */
	class Saucer{
		Quad2D quadd;
		float attackRadius; 
		float rangeToThink = 350f;
		PVector closestHuman = new PVector(50000,50000);
		boolean humanInRange = true;
		PVector vel;
		float speed = 0.12f;
		int changeDirCounter = 0, changeDirMax = 2500;
		int kills = 0;
		Saucer(PVector position, float radius){  
			quadd = new Quad2D(position,radius*2,radius*2);
			attackRadius = radius*0.75f; 
			// The random angle is used as radians by RotateVector. The first step length is
			// speed*17, about 2.04 units per frame.
			float angle =(int) random(360);
			vel = new  PVector(1,0,0); 
			vel = RotateVector(new PVector(0,0,0),angle,vel);
			vel.mult((speed*17));
		} 
		int counter = 0;
		/**
		 * Every 2500 ms the saucer picks a new heading. (int)random(8) is above 0 seven times in
		 * eight, giving a random direction; otherwise it heads for the nearest human. The step
		 * becomes speed times that frame's elapsed time, so 16 ms gives 1.92 units per frame.
		 */
		public void Update(long elapsed, float worldHeight, ArrayList humans){
			changeDirCounter += elapsed;
			if (changeDirCounter > changeDirMax){
				// Only humans closer than this starting offset count; with none, the saucer heads
				// along the starting offset itself.
				PVector nearest = new PVector(50000,50000);
				for (int i = 0; i < humans.size(); i++ ){ 
					if (nearest.mag() > PVector.sub(((Human)humans.get(i)).quadd.center, quadd.center).mag()){ 
						nearest = PVector.sub(((Human)humans.get(i)).quadd.center, quadd.center);
					}
				}
				if((int)random(8) > 0){
					changeDirCounter = 0;
					float angle =(int) random(360);
					vel.x = 1;
					vel.y = 0;
					vel =RotateVector(new PVector(0,0,0),angle,vel );
					vel.mult((speed*elapsed));
				}else{ 
					changeDirCounter = 0;
					vel.set(nearest);
					vel.normalize();
					vel.mult((speed*elapsed));
					counter += 1;
				}
			}
			// Past half the world height, above or below the centred map, the saucer is sent
			// straight back at double speed. Setting the counter to -5000 delays the next heading
			// change by 7500 ms.
			if (quadd.center.y > worldHeight/2.0f){
				changeDirCounter = -changeDirMax*2;
				vel.y = -1;
				vel.x = 0;
				vel.mult((speed*2*elapsed));
			}
			else if (quadd.center.y < -worldHeight/2.0f){
				changeDirCounter = -changeDirMax*2;
				vel.y = 1;
				vel.x = 0;
				vel.mult((speed*2*elapsed));
			}
			quadd.Translate(vel);
		}
		public boolean CircleCollisionNoOverlap(PVector center, float radius, PVector other, float otherRadius){
			if (PVector.sub(center,other).mag() < radius+otherRadius){
				return true;
			}
			return false;
		}
		public PVector RotateVector(PVector origin, float angle, PVector point){
			PVector rel = new PVector();
			rel.set(point);
			rel.sub(origin);
			PVector result = new PVector();
			result.x = rel.x * cos(angle) - rel.y * sin(angle);
			result.y = rel.x * sin(angle) + rel.y * cos(angle);
			result.add(origin);
			return result;
		}
		public void Draw(PImage image){ 
			quadd.Draw(image); 
		}
	}
	/**
	 * A shooting star that crosses the view at intervals. Entangling it switches it to a slow
	 * ether mode, and right-clicking it in Play gives luck or ether.
	 */
	class Star{
		Camera3D cameraa;
		float worldWidth;
		float worldHeight;
		Quad2D quadd;
		PImage img;
		PImage etherImg;
		PVector vel;
		float speed = 10;
		int sizee = 130; 
		int spawnTimeCounter = 0;
		int spawnTime = 10000;
		int spawnTimeMin = 10000;
		int spawnTimeMax = 25000;
		int aliveTime = 0;
		int maxAliveTime = 9000;
		int timeInEther = 0;
		int maxTimeInEther = 10000;
		boolean active = false;
		boolean etherMode = false;
		Star(float worldWidth, float worldHeight){ 
			img = loadImage("shootingstar.png");
			etherImg = loadImage("ether.png");
			this.worldWidth = worldWidth;
			this.worldHeight = worldHeight;
			// A random wait of 10000 up to, but not including, 25000 ms.
			spawnTime = (int) random(spawnTimeMax-spawnTimeMin) + spawnTimeMin; 
			quadd = new Quad2D(new PVector(0,0,0), sizee,sizee);
			vel = new PVector(0,0,0);
		}

		public void Update(long elapsed){
			if (!etherMode){
				spawnTimeCounter += elapsed;
				if (spawnTimeCounter > spawnTime){
					spawnTimeCounter = 0;
					spawnTime  = (int) random(spawnTimeMax-spawnTimeMin) + spawnTimeMin;
					active = true;
					aliveTime = 0;
					float spawnX, spawnY;
					// Spawns within half a camera width either side of the camera's x.
					spawnX = cameraa.pos.x+ (int)random(cameraa.cwidth) -cameraa.cwidth/2;
					float topOrBot = (int)random(2);
					// Case 0 starts 100 below the visible bottom edge and moves up; otherwise it
					// starts above the top edge and moves down.
					if (topOrBot == 0){ spawnY = cameraa.pos.y+cameraa.cheight + 100; vel.y = -100; }
					else{ spawnY = cameraa.pos.y-cameraa.cheight - 100 ; vel.y = 100; }
					quadd = new Quad2D(new PVector(spawnX,spawnY,0), sizee,sizee);
					// The sideways component is 0 to 49 and points back toward the camera's x.
					// Example: vel (30,-100) normalised and scaled by 10 is about (2.87,-9.58).
					vel.x = (int)random(50);
					if (spawnX > cameraa.pos.x){ vel.x*=-1; }
					vel.normalize();
					vel.mult(speed);
					// Rotates the quad so the image lines up with the direction of travel relative
					// to straight down.
					quadd = quadd.RotateQuad(quadd.center, FindAngle2D(vel,new PVector(0, 1,0)));
				}
				if (active){
					aliveTime += elapsed;
					// After maxAliveTime the star stops and is hidden until the next spawn.
					if (aliveTime > maxAliveTime){
						active = false;
						vel.x =0; vel.y =0;
					}
					quadd.Translate(vel);
				}
			}else{
				// In ether mode the spawn timer pauses while the star drifts; after maxTimeInEther
				// it leaves ether mode, which also hides it.
				timeInEther  += elapsed;
				if (timeInEther > maxTimeInEther){ GoToStarMode(); }
				quadd.Translate(vel);
			}
		}
		public void GoToStarMode(){
			speed = 10;
			etherMode = false;
			active = false;
		}
		/**
		 * Keeps the direction but slows to 1.5 per frame. Play only calls this while the star is
		 * active, when vel is not zero.
		 */
		public void GoToEtherMode(){
			speed = 1.5f;
			etherMode = true;
			vel.normalize();
			vel.mult(speed);
			timeInEther = 0;
		}

		public PVector RotateVector(PVector origin, float angle, PVector point){
			PVector rel = new PVector();
			rel.set(point);
			rel.sub(origin);
			PVector result = new PVector();
			result.x = rel.x * cos(angle) - rel.y * sin(angle);
			result.y = rel.x * sin(angle) + rel.y * cos(angle);
			result.add(origin);
			return result;
		}
		public void Draw(){
			if (!etherMode){ if (active){quadd.Draw(img); }} 
			else{ quadd.Draw(etherImg); }
		} 
		public float FindAngle2D(PVector a, PVector b){
			return -atan2 (a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y ); 
		}
	}

	/**
	 * The playing field: a map 2.5 times the image size, centred vertically on y 0 and split into
	 * 10 columns. Each column carries its own slice of the image and wraps on its own, so the map
	 * loops past the camera. It also holds the human manager, saucers, entangle areas and the
	 * star.
	 */
	class World{
		int level = 1;
		/**
		 * The wave banner shows for 5500 ms with 2000 ms fades. The counter starts full, so the
		 * first wave is announced at once.
		 */
		int levelUpDisplayTime = 5500;
		int levelUpDisplayTimeCounter = levelUpDisplayTime;
		int levelUpDisplayFadeTime = 2000;
		int wildLife = 1000,maxWildLife = 1000;
		AllHumans humans;
		PImage worldMapImg;
		PImage saucerImg;
		ArrayList saucers;
		PImage entangled;
		ArrayList entangles;
		int numOfCols;
		float colWidth;
		Quad2D worldMapQuads[];
		Quad2D worldMapQuad;
		float worldWidth;
		float worldHeight;
		Star star;

		World(){
			worldMapImg = loadImage("WorldMap.jpg"); 
			saucerImg = loadImage("saucer.png");
			saucers = new ArrayList();
			entangled = loadImage("entangled.png");
			entangles = new ArrayList();
			numOfCols = 10;
			colWidth = 0;
			// Example: a 1000-pixel-wide image gives a 2500-unit world and 250-unit columns.
			this.worldWidth = worldMapImg.width*2.5f;
			this.worldHeight = worldMapImg.height*2.5f;

			humans = new AllHumans();
			worldMapQuad = new Quad2D(new PVector(0,0,0),  worldWidth,worldHeight);
			worldMapQuads = new Quad2D[numOfCols];
			colWidth = worldWidth / numOfCols;
			for (int i =0; i < worldMapQuads.length; i++){
				// Column i is centred at colWidth*i, so column 0 straddles x 0.
				worldMapQuads[i] = new Quad2D(new PVector(colWidth*i,0,0),  colWidth,worldHeight);
			} 
			star = new Star(worldWidth, worldHeight);
		}

		public void Update(long elapsed, Camera3D camera){ 
			humans.Update(elapsed,entangles,camera,worldWidth);
			for (int i = 0; i < saucers.size(); i++){
				((Saucer)saucers.get(i)).Update(elapsed,worldHeight,humans.humanList);
			} 
			star.Update(elapsed);
		}

		/**
		 * Humans draw after the map, and entangles, saucers and the star draw over them.
		 */
		public void Draw(long elapsed, Camera3D camera, boolean drawMap){ 
			DrawWorldCols(camera,drawMap);
			humans.Draw(worldWidth, camera);
			DrawEntangles(camera);
			DrawSaucers(camera);
			DrawStar(camera);
		} 
		/**
		 * A column out of view is moved toward the camera but not drawn this frame; a visible one
		 * draws its slice. With a 1000-pixel image, column 3 uses texture x 300 to 400.
		 */
		public void DrawWorldCols(Camera3D camera, boolean drawMap){  
			for (int i = 0; i < worldMapQuads.length; i++){
				if (!ShouldDraw(worldMapQuads[i].points[0].x, worldMapQuads[i].points[2].x, camera)){
					SetQuadX(camera, worldMapQuads[i]);
				}else{
					if (drawMap){
						worldMapQuads[i].Draw(worldMapImg, ((float) worldMapImg.width/numOfCols)*i, 0, ((float) worldMapImg.width/numOfCols)*(i+1), worldMapImg.height);
					} 
				}
			}
		}
		public void DrawEntangles(Camera3D camera){
			if (entangles.size() > 0){
				for (int i = 0; i < entangles.size(); i++){
					if (!ShouldDraw(((BoundingCircle)entangles.get(i)).quadd.points[0].x, ((BoundingCircle)entangles.get(i)).quadd.points[2].x, camera)){
						SetQuadX(camera, ((BoundingCircle)entangles.get(i)).quadd );
					}else{
						((BoundingCircle)entangles.get(i)).Draw(entangled);
					}
				}
			}else{return;}
		}
		public void DrawSaucers(Camera3D camera){
			for (int i = 0; i < saucers.size(); i++){
				if (!ShouldDraw(((Saucer)saucers.get(i)).quadd.points[0].x, ((Saucer)saucers.get(i)).quadd.points[2].x, camera)){
					SetQuadX(camera, ((Saucer)saucers.get(i)).quadd );
				}else{
					((Saucer)saucers.get(i)).Draw(saucerImg);
				}
			}
		}
		/**
		 * The star is drawn whether or not it was just wrapped; Star.Draw decides visibility from
		 * its mode.
		 */
		public void DrawStar(Camera3D camera){   
			if (!ShouldDraw(star.quadd.points[0].x, star.quadd.points[2].x, camera)){
				SetQuadX(camera, star.quadd );
			} 
			star.Draw();
		}
		/**
		 * Same rule as AllHumans.SetQuadX, using this world's width, without reporting the shift.
		 */
		public void SetQuadX(Camera3D camera, Quad2D quad){
			if (camera.pos.x < quad.center.x){
				if (Math.abs(quad.center.x - camera.pos.x) > worldWidth - Math.abs (quad.center.x - camera.pos.x)){
					TranslateQuadX(quad,-worldWidth);
				}
			}else{
				if (Math.abs(camera.pos.x - quad.center.x) > worldWidth - Math.abs (camera.pos.x - quad.center.x)){
					TranslateQuadX(quad,worldWidth);
				}
			}
		}
		public void TranslateQuadX(Quad2D quad, float dx){
			quad.points[0].x += dx;
			quad.points[1].x += dx;
			quad.points[2].x += dx;
			quad.points[3].x += dx;
			quad.center.x += dx;
		}
		public void TranslatePointX(PVector point, float dx){
			point.x += dx;
		}
		public void SetObjects(){
		}
		/**
		 * Horizontal visibility against the view half-width cwidth, as in AllHumans.ShouldDraw.
		 */
		public boolean ShouldDraw(float minX, float maxX, Camera3D camera){
			if (camera.pos.x-camera.cwidth > maxX){ return false;}
			else if (minX > camera.pos.x+camera.cwidth){ return false; }
			return true;
		}
		/**
		 * Interval overlap test; intervals that only touch count as overlapping.
		 */
		public boolean LinearColl(float minA, float maxA, float minB, float maxB){
			if  (minA > maxB){ return false; }
			else if (minB > maxA){ return false;}
			return true;
		}
		public void PrintVector(PVector point){
			System.out.println("vec x y z: "+point.x+" "+ point.y+" "+ point.z);
		}

	}
	/**
	 * Base for objects that need a position; pos starts at the origin.
	 */
	class Entity{
		PVector pos = new PVector(0,0,0);
		Entity(){
		}
		public void Update(){

		}
		public void Draw(){

		}
	}
	/**
	 * Starts the sketch by class name, with a window background colour option.
	 */
	public static void main(String args[]){
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "RepairEarth" });
	} 
}
