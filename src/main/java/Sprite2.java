/**
 * Holds the road's sprites in one doubly linked list kept in ascending y order, with the static
 * player node as the anchor every walk starts from, so player must be set before any static method
 * runs. Each frame, handleInput moves the player sideways and changes its speed, update steps
 * sprites near the player, resolves overlaps through resolveCollisions and interact, then re-sorts
 * them, and updateCamera eases viewX and viewY toward the player. Rendering turns world positions
 * into screen positions through the shared view values and draws sprites layer by layer.
 * activeStart holds the frame a bonus started, or -1 when none is active.
 */
public final class Sprite2 {
    public static Sprite2 player;
    public Sprite2 prev;
    public Sprite2 next;
    public int kind;
    public int x, y;
    public int speed;
    public int velocityX, velocityY;
    public int radius;
    public boolean hit;
    public boolean forward;
    public boolean colliding;
    private static boolean overTilt;
    public static int scrollX;
    public static int smoothSpeed;
    public static int targetSpeed;
    public static int viewX;
    public static int viewY;
    private static int targetViewX;
    private static int targetViewY;
    private static int activeStart;
    private static boolean skipMove;
    public static boolean samePush;
    public static boolean oppositePush;
    public static boolean needsDecay;

    public Sprite2(int k) { kind = k; }
    public static void reset(boolean clear) {
        if (clear) removeAll();
        player.x = scrollX = 0;
        // Same mapping as targetViewX in updateCamera: with the player at x 0 and width 11,
        // (-5<<8)/46 is -27, <<4 gives -432 and >>9 floors that to -1.
        viewX = (player.x - (player.getWidth()>>1)<<8)/46<<4>>9;
        viewY = player.y = 50;
        player.speed = 0;
        targetViewX = 0;
        targetViewY = (player.y + 52);
        clearActive();
    }
    /**
     * Consumes one boost and stamps the current drive frame; with no boosts left the bonus stays
     * inactive.
     */
    private static void activateBonus() { if (Main.boostCount==0)return;Main.boostCount--;activeStart=Main.driveFrame; }
    public static boolean isActive() { return activeStart!=-1; }
    private static void clearActive() { activeStart=-1; }
    private static int getActiveDuration() { switch(Main.playerVehicle.type) {case 0:return 100;case 1:return 100;case 2:return 10;default:return 0;} }
    /**
     * Maps speed in -30..40 onto an angle of up to 90 for Main.sinScaled, capped by the vehicle's
     * maximum step. Reversing halves the step, and a nonzero speed that rounds to 0 still moves 1
     * unit in its direction. At speed 40 the angle is 90; at -30 it is -67.
     */
    private static int getStepDistance() { int v=Main.sinScaled(player.speed*90/40,getMaxStepDistance());if(player.speed<0)v>>=1;if(v==0) if(player.speed<0)return-1;else if(player.speed>0)return 1;return v*12/12; }
    private static int getMaxStepDistance() { switch(Main.playerVehicle.type) {case 0:return 10;case 1:return isActive()?14:9;default:return 8;} }
    /**
     * Saves the neighbour before unlinking because unlink clears both links; afterwards the player
     * is the only node left.
     */
    public static void removeAll() {Sprite2 s=player.next,p;while(s!=null) {p=s;s=s.next;p.unlinkSelf();}s=player.prev;while(s!=null) {p=s;s=s.prev;p.unlinkSelf();}}
    /**
     * Links the sprite directly after the player, then keepSorted moves it to its place by y.
     */
    public static void addSprite(Sprite2 s) { if(player.next!=null) {player.next.prev=s;s.next=player.next;}player.next=s;s.prev=player;s.keepSorted(); }
    /**
     * The bonus expires once more frames than its duration have passed since activeStart. Sprites
     * ahead are stepped up to the first one more than 104 past the player, which is still stepped.
     * Then the player and the sprites behind it are stepped, down to 104 back. Re-sorting starts
     * from the furthest-back node visited and saves next before keepSorted relinks the node.
     */
    public static void update() { if(Main.driveFrame-activeStart>getActiveDuration())clearActive();Sprite2 s,p=null;for(s=player.next;s!=null;s=s.next) {s.step();if(s.checksCollisions())s.resolveCollisions(true);if(s.y-player.y>104)break;}s=p=player;for(;;) {s.step();if(s.checksCollisions())s.resolveCollisions(true);if(s.prev==null)break;s=s.prev;if(player.y-s.y>104)break;}while(s!=null) {p=s.next;s.keepSorted();s=p;} }
    /**
     * The start is the last node reached walking forward while the next node's screen y plus 26
     * stays above 0; each layer is then drawn walking back through prev. The ring shows during the
     * first 11 frames of a bonus on vehicle types 0 and 2.
     */
    public static void render() { Sprite2 cursor=player,start;for(;;) {start=cursor;if(cursor.next==null)break;cursor=start.next;if(start.next.getScreenY()+getSearchRange()<=0)break;}drawLayer(start,0);drawLayer(start,0);drawLayer(start,1);drawLayer(start,2);drawLayer(start,3);if(isActive()&&(Main.playerVehicle.type==2||Main.playerVehicle.type==0)&&Main.driveFrame-activeStart<11)Main.drawRing(player.getScreenX(),player.getScreenY(),10,Main.driveFrame-activeStart);drawEffects(); }
    /**
     * Every node before the player is visited; after the player, the walk stops at the first node
     * whose screen y exceeds 104.
     */
    private static void drawLayer(Sprite2 s,int layer) { boolean pastPlayer=false;while(s!=null) {if(!pastPlayer) {if(s==player)pastPlayer=true;}else if(s.getScreenY()>104) break;if(s.getLayer()==layer)s.draw();s=s.prev;} }
    // Draws a fading warning bar for moving sprites still above the visible area
    private static void drawEffects() { Sprite2 s=player;int distance,topEdgeY=player.y+player.getScreenY(),warnRange=480-player.getScreenY();while(s.next!=null) {s=s.next;if(!s.isMoving())continue;distance=s.y-topEdgeY;if(distance>warnRange)break;if(s.getScreenY()+s.getHeight()<0)Main.fillColorRect(s.getScreenX(),0,s.getWidth(),(warnRange-distance<<8)/warnRange*7>>8,0xff0000|255-((warnRange-distance<<8)/warnRange)<<8|255-((warnRange-distance<<8)/warnRange));} }
    /**
     * Both axes close 70/256 of the gap on each call. The y target leads the player by speed: at
     * speed 40 with height 22, (104-11)*40/80 gives 46. Past the tilt limit the view shakes on
     * even frames.
     */
    public static void updateCamera() { targetViewX=(player.x-(player.getWidth()>>1)<<8)/46<<4>>9;targetViewY=player.y+(104-(player.getHeight()>>1))*player.speed/80;viewX+=(targetViewX-viewX)*70>>8;if(player.speed!=0&&overTilt&&(Main.driveFrame&1)==0) {viewX+=player.x<0?1:-1;viewY+=(Main.clock.time&3)-2;}viewY+=(targetViewY-viewY)*70>>8; }
    /**
     * scrollX is the player's x in 8.8 fixed point, shifted by smoothSpeed, which eases 80/256 of
     * the way toward dirX*7<<8. The left offset is clamped to ±43, and beyond 43 minus half the
     * width overTilt pulls speed back toward -15 or 20 by 1 per call. A dirY with the same sign as
     * speed is tripled before it is subtracted. A change that crosses zero stops at 0, steering at
     * rest gives speed 1, and the result is clamped to -30..40.
     */
    public static void handleInput() {int mask=Main.buildMask(true)|Main.getDirectionIndex(),i,s;if(Main.isKeyHeld(53))mask|=1;targetSpeed=Main.dirX(mask)*7<<8;smoothSpeed+=(targetSpeed-smoothSpeed)*80>>8;if(!skipMove) {i=scrollX;scrollX=i-((256-Main.sinScaled(90+Main.sinScaled(70-((s=player.speed)<0?-s:s)*90/40+90,90),256))*smoothSpeed>>8)*12/12;player.x=scrollX>>8;i=player.x-(player.getWidth()>>1);if(i<-43)i=-43;else if(i>43)i=43;if(i!=player.x-(player.getWidth()>>1)) {player.x=i+(player.getWidth()>>1);scrollX=player.x<<8;}overTilt=i<-(43-(player.getWidth()>>1))||i>43-(player.getWidth()>>1);if(overTilt) if(player.speed<0) {if(player.speed<-15)player.speed++;}else if(player.speed>20)player.speed--;}else skipMove=false;if(Main.isKeyHeld(42)&&activeStart==-1)activateBonus();samePush=oppositePush=false;if(mask==0)return;i=Main.dirY(mask);if(Main.sign(i)==Main.sign(player.speed)) {samePush=true;i*=3;}else if(i!=0) {oppositePush=true;needsDecay=true;}s=player.speed;player.speed-=i;if(s!=0&&Main.sign(s)!=Main.sign(player.speed))player.speed=0;if(Main.dirX(mask)!=0&&player.speed==0)player.speed++;player.speed=(s=player.speed)<-30?-30:s>40?40:s; }
    /**
     * Kind 4 drifts along heading velocityX and loses 1/16 of its speed per step, at least 1: 10
     * becomes 9, -1 becomes 0. Kind 2 probes one height ahead to brake or accelerate within 0..5;
     * in a type 2 bonus, a blast radius that grows with elapsed frames pushes it away. The player
     * moves by its step distance and requests key 46 at y 0 or below. While needsDecay is set it
     * loses speed only on frames where driveFrame&12 is 0, with no push and no cruise control.
     */
    private void step() { int i,dx,dy;switch(kind) {case 4:if(speed!=0){x+=Main.sinScaled(velocityX,speed<0?-speed:speed);y+=Main.sinScaled(velocityX+90,speed);if((i=(speed*240>>8))==speed)i+=speed>0?-1:1;speed=i;}break;case 2:y+=forward?getHeight():-getHeight();colliding=resolveCollisions(false);y-=forward?getHeight():-getHeight();if(colliding||hit||(isActive()&&Main.playerVehicle.type==0)) {speed--;if(speed<0)speed=0;}else {speed++;if(speed>5)speed=5;}if(isActive()&&Main.playerVehicle.type==2) {i=((Main.driveFrame-activeStart)<<8)/getActiveDuration();dx=(-x+(getWidth()>>1))-(-player.x+(player.getWidth()>>1));dy=(-y+(getHeight()>>1))-(-player.y+(player.getHeight()>>1));if(dx*dx+dy*dy<(i*8000>>8)+8000) {hit=true;i=i*80>>8;velocityX=-dx*i>>8;velocityY=-dy*i>>8;}}y=forward?y+speed*12/12:y-speed*12/12;x+=velocityX;y+=velocityY;if(velocityX<0)velocityX++;if(velocityY<0)velocityY++;if(velocityX>0)velocityX--;if(velocityY>0)velocityY--;break;case 1:y+=getStepDistance();if(y<=0){Main.setPendingKey(46);break;}if(Main.playerVehicle.size==2)speed=speed>=-3&&speed<=3?0:speed+(speed<0?3:speed>0?-3:0) ;if(!needsDecay||!Main.cruiseControl&&(Main.driveFrame&12)==0&&speed!=0&&!oppositePush&&!samePush)speed+=speed<0?1:speed>0?-1:0;Main.playerVehicle.velocity=speed;} }
    private void draw() { switch(kind) {case 5:Main.drawCloseButton(getScreenX(),getScreenY());case 7:break;case 2:Main.drawTypeIcon(getScreenX(),getScreenY(),radius,forward);break;case 4:Main.drawBackButton(getScreenX(),getScreenY());break;case 3:Main.drawIcon(getScreenX(),getScreenY(),hit);break;case 1:Main.drawStateIcons(getScreenX(),getScreenY());} }
    private void interact(Sprite2 s) { switch(kind) {case 1:reactToPlayer(s);break;case 2:reactToEnemy(s);} }
    /**
     * Hitting kind 2 scores -10 once (not for size 2 vehicles) and knocks it away at an angle,
     * with velocity from the step distance. The player's speed is reversed and quartered (20
     * becomes -5), both are nudged 1 apart, and the next lateral move is skipped. Only kinds 2 and
     * 5 clear needsDecay, because kinds 3 and 4 return first.
     */
    private void reactToPlayer(Sprite2 s) {int angle,t;switch(s.kind) {case 2:if(!s.hit) {if(Main.playerVehicle.size!=2)Main.addScore(Main.toFixed(s.getScreenX())+Main.boardOriginX,Main.toFixed(s.getScreenY())+Main.boardOriginY,-10);s.hit=true;}angle=angleTo(s);s.velocityX=Main.sinScaled(angle,((t=getStepDistance())<0?-t:t)*200>>8);s.velocityY=Main.sinScaled(angle+90,-getStepDistance()*200>>8);speed=-speed>>2;s.x+=(-s.x+(s.getWidth()>>1))<(-x+(getWidth()>>1))?1:-1;s.y+=(-s.y+(s.getHeight()>>1))<(-y+(getHeight()>>1))?1:-1;skipMove=true;break;case 3:if(!s.hit){ speed=speed>>1;if(Main.playerVehicle.size!=2)Main.addScore(Main.toFixed(s.getScreenX())+Main.boardOriginX,Main.toFixed(s.getScreenY())+Main.boardOriginY,-5);s.hit=true;}return;case 4:s.hit=true;s.velocityX=angleTo(s)+RandomSource.next()%15;s.speed=-getStepDistance()*400>>8;return;case 5:if(!s.hit) {if(Main.playerVehicle.size!=2)Main.addScore(Main.toFixed(s.getScreenX())+Main.boardOriginX,Main.toFixed(s.getScreenY())+Main.boardOriginY,-1);s.hit=true;}speed=-speed>>2;break;default:return;}needsDecay=false;}
    /**
     * A moving kind 2 sprite that hits another kind 2 hands over its whole velocity, and both are
     * pushed 1 unit apart; hitting kind 5 stops it dead.
     */
    private void reactToEnemy(Sprite2 s) {int pushX,pushY;switch(s.kind) {case 1:s.x+=(-s.x+(s.getWidth()>>1))<(-x+(getWidth()>>1))?1:-1;s.y+=(-s.y+(s.getHeight()>>1))<(-y+(getHeight()>>1))?1:-1;return;case 4:s.hit=true;s.velocityX=angleTo(s)+RandomSource.next()%15;s.speed=(velocityX+velocityY+7)*300>>8;return;case 3:s.hit=true;hit=true;return;case 5:velocityX=0;velocityY=0;hit=true;speed=0;return;case 2:s.velocityX=velocityX;s.velocityY=velocityY;velocityX=0;velocityY=0;pushX=(-s.x+(s.getWidth()>>1))<(-x+(getWidth()>>1))?1:-1;pushY=(-s.y+(s.getHeight()>>1))<(-y+(getHeight()>>1))?1:-1;s.x+=pushX;x-=pushX;s.y+=pushY;y-=pushY;s.hit=true;hit=true;return;default:return;} }
    public final int getWidth() { switch(kind) {case 2:return 13;case 1:switch(Main.playerVehicle.type){case 0:return 11;case 1:return 14;case 2:return 14;default:return 0;}case 3:return 19;case 5:return 7;case 4:return 5;default:return 0;} }
    public final int getHeight() { switch(kind) {case 1:switch(Main.playerVehicle.type){case 0:return 22;case 1:return 25;case 2:return 24;default:return 0;}case 2:return 22;case 5:return 3;case 3:return 5;case 4:return 5;default:return 0;} }
    /**
     * Screen x grows as world x falls: it is viewX minus x plus 64, so the view centres on 64,52.
     */
    public final int getScreenX() { return viewX-x+64; }
    public final int getScreenY() { return viewY-y+52; }
    private static int getSearchRange() { return 26; }
    private int getLayer() { switch(kind) {case 1:return 2;case 6:return 3;case 5:return 0;case 2:return 1;default:return 0;} }
    private boolean isMoving() { switch(kind) {case 2:case 5:return true;case 3:return !hit;default:return false;} }
    // Keeps the list ordered by y after this sprite has moved
    public final void keepSorted() { if(prev!=null&&prev.y>y) {insertBefore();return;}if(next!=null&&next.y<y)insertAfter(); }
    /**
     * Walks back to the first node whose y is not greater, or to the head, and links in after it.
     */
    private void insertBefore() { if(prev==null)return;Sprite2 p=prev,n;unlink();while(p.y>y&&p.prev!=null)p=p.prev;if((n=p.next)!=null)n.prev=this;p.next=this;next=n;prev=p; }
    /**
     * Walks forward to the first node whose y is not smaller, or to the tail, and links in before
     * it.
     */
    private void insertAfter() { if(next==null)return;Sprite2 n=next,p;unlink();while(n.y<y&&n.next!=null)n=n.next;if((p=n.prev)!=null)p.next=this;n.prev=this;prev=p;next=n; }
    private void unlinkSelf() { unlink(); }
    private void unlink() { if(prev!=null)prev.next=next;if(next!=null)next.prev=prev;next=prev=null; }
    /**
     * Kinds 2 and 4 are tested only once hit and still moving; otherwise they fall through to
     * false.
     */
    private boolean checksCollisions() { switch(kind) {case 1:return true;case 2:case 4:if(hit&&(velocityX!=0||velocityY!=0))return true;default:return false;} }
    /**
     * The horizontal centre offset is scaled by the mean width, then 180 is added; equal centres
     * give 180.
     */
    private int angleTo(Sprite2 s) { return ((((-s.x+(s.getWidth()>>1)-(-x+(getWidth()>>1)))<<7)/((s.getWidth()+getWidth())>>1)*360>>9)+180); }
    /**
     * With act false it returns on the first overlap without interacting, which step uses as a
     * look-ahead probe. Only neighbours within 26 in y on either side are tested, which relies on
     * the list's y order.
     */
    public final boolean resolveCollisions(boolean act) {Sprite2 s=next,p=this;boolean found=false;while(s!=null&&s.y-y<getSearchRange()) {if(overlaps(s)) {if(!act)return true;found=true;interact(s);}s=s.next;}for(;;) {s=p.prev;if(s==null||y-s.y>=getSearchRange())break;if(overlaps(s)) {if(!act)return true;found=true;interact(s);}p=s;}return found; }
    /**
     * Axis-aligned box test in negated coordinates. When s lies further right in that space, the
     * operands are swapped, so one order of checks covers both cases.
     */
    private boolean overlaps(Sprite2 s) { return(-s.x<=-x?(-s.x+s.getWidth()>-x?(-s.y<-y?(-s.y+s.getHeight()>-y?true:false):(-y+getHeight()>-s.y?true:false)):false):s.overlaps(this)); }
    // Walks from the player towards the end of the list; the last sprite is not tested
    public static boolean isSpaceFree(int y,int h) {Sprite2 s=player;while(s.next!=null) {if(s.y<=y+h&&s.y+s.getHeight()>=y)return false;s=s.next;}return true;}
}
