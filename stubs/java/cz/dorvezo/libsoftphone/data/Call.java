// Stand-in for the softphone engine SDK (not the maker's code): calls, their states and their history.
package cz.dorvezo.libsoftphone.data;

public class Call {
    public enum State {
        Trying, Ringing, Established, Busy, Terminated, IncomingMissed, IncomingRejected,
        IncomingForwarded, IncomingAnsweredElsewhere
    }

    public static class HoldStates {
        public boolean local;
        public boolean remote;
    }

    public static class History {
        public enum Direction {
            Incoming, Outgoing
        }

        public enum Result {
            Answered, Missed, Rejected, Busy
        }

        public static class Record {
            public long id;
            public long date;
            public String title;
            public long duration;
            public Callee callee;
            public Direction direction;
            public Result result;

            public String getResultLabel() {
                switch (result) {
                    case Missed:
                        return "Missed call";
                    case Rejected:
                        return "Rejected call";
                    case Busy:
                        return "Busy";
                    default:
                        return direction == Direction.Incoming ? "Incoming call" : "Outgoing call";
                }
            }
        }
    }
}
