/*
 * Moves a racer along the track by accumulated distance and draws it around a screen centre,
 * keeping positions in fixed point with 8 fractional bits. steer is the per-frame update: it
 * advances stepTotal, places the racer relative to the target racer's progress, picks a frame row
 * and column, and now and then retunes the cruise speed. Speed is kept between 1 and cruiseSpeed,
 * and cruiseSpeed between 25 and 100. setCruiseSpeed clamps speed again, so it must run after any
 * change to cruiseSpeed. speedUp and slowDown share wobbleTimer, which stop resets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fish
{
	public int posX;
	public int posY;
	public int depth;
	public int stepTotal;
	public int distRemainder;
	public int screenX;
	public int screenY;
	public int tint;
	public int speed;
	public int cruiseSpeed;
	public int offsetX;
	public int offsetY;
	public int turnTimer;
	public int idleTimer;
	public int minSpeed;
	public int maxSpeed;
	public int stepDelta;
	public int facing;
	public int wobbleTimer;
	public int accelTimer;
	public int radius;
	public int halfWidth;
	public int halfHeight;
	public int rowIndex;
	public int colIndex;
	public Image[][][] frames;
	public static final int[] speedSteps = new int[]
	{
		2, 2, 3, 4, 6, 8, 10, 16, 24, 36, 
		48, 60
	};

	public Fish()
	{
		tint = 0xff0000;
		radius = 8;
		setCruiseSpeed(50);
		setSpeed(1);
	}

	public void setFrames(Image[][][] f)
	{
		frames = f;
		halfWidth = frames[0][0][0].getWidth() / 2;
		halfHeight = frames[0][0][0].getHeight() / 2;
		// For 32 by 24 frames, radius is (16 + 12) / 4 = 7.
		radius = (halfWidth + halfHeight) / 4;
	}

	public void drawFrame(Graphics graphics)
	{
		// The >> 8 drops the fraction, and y is negated so a larger posY draws higher on screen.
		screenX = (posX >> 8) + 120 - halfWidth + SpaceRacerScreen.cameraShift;
		screenY = -(posY >> 8) + 133 - halfHeight;
		graphics.drawImage(frames[0][colIndex][rowIndex], screenX, screenY, 20);
	}

	public void drawScaled(Graphics graphics)
	{
		if(depth <= 0 || depth > 256)
			return;
		// A larger depth picks an earlier frame set: with 4 sets, depth 256 gives 1024 >> 8 = 4,
		// limited to 3, so set 0 is used; depth 64 gives 1, so set 2 is used.
		Image src = frames[frames.length - 1 - SpaceRacerScreen.clamp((depth * frames.length) >> 8, 0, frames.length - 1)][colIndex][rowIndex];
		graphics.drawImage(src, (posX >> 8) + 120 - src.getWidth() / 2 + SpaceRacerScreen.cameraShift, -(posY >> 8) + 133 - src.getHeight() / 2, 20);
	}

	public int advance(int dt)
	{
		if(speed > 0)
		{
			// distRemainder is never reduced, so stepTotal is the total distance / 100 and
			// stepDelta is the steps gained this call; dt 40 at speed 50 adds 2000, which is 20
			// steps.
			distRemainder += dt * speed;
			int i = distRemainder / 100;
			stepDelta = i - stepTotal;
			stepTotal = i;
			return stepDelta;
		} else
		{
			return 0;
		}
	}

	public void accelerate(int dv)
	{
		// Each full 500 of elapsed frame time adds dv once, and the leftover stays in accelTimer
		// for the next call.
		for(accelTimer += SpaceRacerScreen.frameDelta; accelTimer > 500; accelTimer -= 500)
			cruiseSpeed += dv;

		setCruiseSpeed(cruiseSpeed);
	}

	public void speedUp(int dv)
	{
		for(wobbleTimer += SpaceRacerScreen.frameDelta; wobbleTimer > 80; wobbleTimer -= 80)
			speed += dv;

		setSpeed(speed);
	}

	public void slowDown(int dv)
	{
		for(wobbleTimer += SpaceRacerScreen.frameDelta; wobbleTimer > 80; wobbleTimer -= 80)
			speed -= dv;

		setSpeed(speed);
	}

	public void setSpeed(int value)
	{
		speed = SpaceRacerScreen.clamp(value, 1, cruiseSpeed);
	}

	public void setCruiseSpeed(int value)
	{
		cruiseSpeed = SpaceRacerScreen.clamp(value, 25, 100);
		setSpeed(speed);
	}

	public void stop()
	{
		speed = 0;
		wobbleTimer = 0;
	}

	public int distanceTo(int targetX, int targetY)
	{
		int dx = (posX - targetX) >> 8;
		int dy = (posY - targetY) >> 8;
		// The sum is shifted up 8 bits before the root and the result is shifted down 8 bits after
		// it.
		return SpaceRacerScreen.sqrt((dx * dx + dy * dy) << 8) >> 8;
	}

	public void steer(Fish target)
	{
		int dt = SpaceRacerScreen.frameDelta;
		advance(dt);
		// Positive when this racer is ahead of the target in steps.
		int step = stepTotal - target.stepTotal;
		if(stepDelta > 0)
		{
			if(step > -512 && step < 1024)
			{
				int scatterX = SpaceRacerScreen.trackPosX / 3;
				int scatterY = SpaceRacerScreen.trackPosY / 3;
				int blend = step - 256;
				// Step 0 gives weight 256 and blend -256, so the position is the offset minus a
				// third of the track position; step 512 gives weight 128 and blend 256.
				int weight = SpaceRacerScreen.clamp((1024 - step) / 4, 0, 256);
				int targetXOff = (posX - SpaceRacerScreen.trackPosX >> 8) / 24;
				int targetYOff = (posY - SpaceRacerScreen.trackPosY >> 8) / 26;
				// An offset within 24 whole units in x or 26 in y from the track point chooses the
				// middle index 1.
				rowIndex = targetYOff > 0 ? 0 : (targetYOff < 0 ? 2 : 1);
				colIndex = targetXOff > 0 ? 0 : (targetXOff < 0 ? 2 : 1);
				int oscillateX = (offsetX * weight + scatterX * blend) >> 8;
				int oscillateY = (offsetY * weight + scatterY * blend) >> 8;
				// depth is -1 after the racer has been outside the window, so on re-entry it snaps
				// into place instead of easing.
				if(depth < 0)
				{
					posX = oscillateX;
					posY = oscillateY;
				} else
				{
					posX += SpaceRacerScreen.stepToward(posX, oscillateX, (dt << 8) / 16);
					posY += SpaceRacerScreen.stepToward(posY, oscillateY, (dt << 8) / 16);
				}
				if(turnTimer < 0)
				{
					offsetX = (-20 + SpaceRacerScreen.nextRandom() % 40) << 8;
					offsetY = (-20 + SpaceRacerScreen.nextRandom() % 40) << 8;
					// The next retarget comes after 2000 to 5500 time units.
					turnTimer = 2000 + (SpaceRacerScreen.nextRandom() & 7) * 500;
				}
				turnTimer -= dt;
				facing = (768 - step) / 256;
				depth = weight;
			} else
			{
				depth = -1;
			}
		}

		if(idleTimer < 0)
		{
			int v = SpaceRacerScreen.nextRandom() % 25;
			// A racer that is ahead always slows; the others slow when the two low random bits are
			// zero.
			if(step > 0 || (SpaceRacerScreen.nextRandom() & 3) == 0)
				v = -v;
			setCruiseSpeed(SpaceRacerScreen.clamp(cruiseSpeed + v, minSpeed, maxSpeed));
			// Using += keeps any overshoot below zero.
			idleTimer += 2000 + SpaceRacerScreen.nextRandom() % 2000;
		}
		idleTimer -= dt;
		speedUp(2);
	}

}
