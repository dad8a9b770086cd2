import { Badge } from "./badge";

export function Greeting({ user, unread = 0 }) {
    const name = user ? user.name : "guest";
    try {
        track("greeting", name);
    } catch (err) {
        console.warn(err);
    }
    return <Badge count={unread} label={name} onClick={() => open(user)} />;
}
