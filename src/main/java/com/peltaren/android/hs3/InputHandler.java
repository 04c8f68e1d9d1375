/*
 * Holds a fixed ring of preallocated Command objects used as a first-in first-out queue, plus the
 * transmitter, receiver, user data and version string shared with other code. addCommand fills the
 * slot at inPtr and getNextCommand hands back the slot at outPtr; equal pointers mean the queue is
 * empty.
 */
package com.peltaren.android.hs3;

public class InputHandler
{
    static final int QUEUE_SIZE = 10;

    Command[] queue = new Command[QUEUE_SIZE];
    private int inPtr = 0,outPtr = 0;

    protected Transmitter tx;
    protected Receiver rx;
    protected String version;

    UserData ud;

    public InputHandler()
    {
        // Slots are reused: getNextCommand returns the slot object itself, which a later
        // addCommand overwrites once the ring wraps. One slot always stays unused, so at most nine
        // commands wait.
        for(int i=0; i < QUEUE_SIZE; i++) queue[i] = new Command("","","");
    }

    public void setUserData(UserData ud)
    {
        this.ud = ud;
    }

    public void setTx(Transmitter tx)
    {
        this.tx = tx;
    }

    public void setRx(Receiver rx)
    {
        this.rx = rx;
    }

    public Transmitter getTx()
    {
        return tx;
    }

    public Receiver getRx()
    {
        return rx;
    }

    public void setDisplayedVersion(String version)
    {
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }

    public UserData getUserData()
    {
        return ud;
    }

    public Command getNextCommand() throws CommandException
    {
        Command ret;
        if(outPtr == inPtr) throw new CommandException("No command available");
        ret = queue[outPtr++];
        if(outPtr >= QUEUE_SIZE) outPtr = 0;
        return(ret);
    }

    public void addCommand(String cmd,String value)
    {
        // A full queue keeps what it holds and drops the new command.
        if((inPtr + 1) % QUEUE_SIZE == outPtr) return;
        // The two-argument form leaves the slot's error as set by any earlier use of that slot.
        queue[inPtr].setCmd(cmd);
        queue[inPtr].setValue(value);
        inPtr++;
        if(inPtr >= QUEUE_SIZE) inPtr = 0;
    }

    public void addCommand(String cmd,String value,String error)
    {
        if((inPtr + 1) % QUEUE_SIZE == outPtr) return;
        queue[inPtr].setCmd(cmd);
        queue[inPtr].setValue(value);
        queue[inPtr].setError(error);
        inPtr++;
        if(inPtr >= QUEUE_SIZE) inPtr = 0;
    }
}
